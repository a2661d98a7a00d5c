/*
 * Function object that returns a MediaVariant's quality value as it is.
 */
package com.valnoza.mobile

internal object QualityLabel : (MediaVariant) -> CharSequence {
    override fun invoke(variant: MediaVariant): CharSequence {
        return variant.quality
    }
}

package com.valnoza.mobile

package com.beldetia.sdk;

parcelable BlobEvent;

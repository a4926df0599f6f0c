package com.talvedor.lushu.android.features.listings

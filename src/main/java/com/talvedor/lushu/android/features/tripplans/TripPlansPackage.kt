package com.talvedor.lushu.android.features.tripplans

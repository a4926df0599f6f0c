/*
 * IOException thrown when the auth token is blank or changes during an image read.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import java.io.IOException

class PoiOwnerSessionChanged : IOException("请重新登录")

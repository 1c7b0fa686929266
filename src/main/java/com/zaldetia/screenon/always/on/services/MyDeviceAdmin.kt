package com.zaldetia.screenon.always.on.services

import android.app.admin.DeviceAdminReceiver

/**
 * The device admin that MainActivity asks for and MyService locks the screen through.
 */
class MyDeviceAdmin : DeviceAdminReceiver()

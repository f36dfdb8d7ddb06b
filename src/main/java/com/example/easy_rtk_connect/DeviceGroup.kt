package com.example.easy_rtk_connect

/** The receiver model group picked in step 1; NONE until one is picked. */
enum class DeviceGroup { NONE, GROUP1, GROUP2 }

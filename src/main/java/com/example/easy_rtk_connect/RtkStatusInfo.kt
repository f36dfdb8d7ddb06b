package com.example.easy_rtk_connect

/** What step 4 shows of the receiver's fix, as RtkService reads it from GGA and GST. */
data class RtkStatusInfo(
    val status: String = "대기 중",
    val altitude: String = "-",
    val horizontalError: String = "-",
    val verticalError: String = "-"
)

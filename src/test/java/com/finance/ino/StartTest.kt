package com.finance.ino

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun newUserReachesMain() {
        startMain()
    }
}

package com.finance.ino.items

/**
 * آیتم انتخاب آیکن
 * @param iconName نام آیکن
 */
class IconChooseItems(var iconName: String)

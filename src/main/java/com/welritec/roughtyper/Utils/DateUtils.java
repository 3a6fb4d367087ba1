package com.welritec.roughtyper.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * 毫秒时间戳转为日期字符串
     * @param milSecond 毫秒时间戳
     * @param pattern 日期格式 如：yyyy年MM月dd日 HH:mm:ss
     */
    public static String milSecondToDateString(long milSecond, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(milSecond));
    }
}

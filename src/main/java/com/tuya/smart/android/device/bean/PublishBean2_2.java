package com.tuya.smart.android.device.bean;

/**
 * The plain text of a 2.2 message; the same fields as 2.1.
 */
public class PublishBean2_2 extends PublishBean2_1 {
}

package unnamed;

import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.bean.DevWrapperBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;

public class aex {

    /**
     * Whether a device of the group is online.
     */
    public static boolean a(GroupBean groupBean) {
        for (String devId : groupBean.getDevIds()) {
            DeviceBean deviceBean = getDeviceBean(devId);
            if (deviceBean != null && deviceBean.getIsOnline()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bean of the group's first device that the home holds.
     */
    public static DeviceBean b(GroupBean groupBean) {
        for (String devId : groupBean.getDevIds()) {
            DeviceBean deviceBean = getDeviceBean(devId);
            if (deviceBean != null) {
                return deviceBean;
            }
        }
        return null;
    }

    private static DeviceBean getDeviceBean(String devId) {
        DevWrapperBean dev = TuyaSmartDevice.getInstance().getDev(devId, devId);
        return dev == null ? null : dev.getDeviceBean();
    }
}

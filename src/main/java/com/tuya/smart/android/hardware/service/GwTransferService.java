/*
 * Android bound service that lets other apps drive gateways over local TCP. Binder calls on the
 * AIDL stub take the lock and delegate to the private addGw, deleteGw and control methods. Each
 * gateway gets a TCPConnect runnable on the thread pool. That runnable reports back through the
 * IGwTransferCallback methods onGwOnlineChanged, onResult and onResult3_2, which fan each event
 * out to every registered client. Any client whose remote call throws RemoteException is dropped
 * from mTransfer.
 */
package com.tuya.smart.android.hardware.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.android.hardware.ITransferAidlInterface;
import com.tuya.smart.android.hardware.ITransferServiceAidlInterface;
import com.tuya.smart.android.hardware.intranet.api.response.HResponse;
import com.tuya.smart.android.hardware.intranet.bean.HgwBean;
import com.tuya.smart.security.hardware.utils.HardwareUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds long TCP connections to gateways and serves them over AIDL. A gateway from addGw waits in
 * offlineGw until its connection reports online, then moves to liveGw. Going offline removes it
 * from the state maps and from mTCPConnectMap. All maps are read and written under lock. mTransfer
 * is a copy-on-write list, so a client can be removed while other threads iterate it.
 */
public class GwTransferService extends Service implements IGwTransferCallback {

    /**
     * 网关服务的日志标识
     */
    public static final String TAG = "GwTransferService";

    /**
     * 网关服务的版本
     */
    public static final String SERVICE_VERSION = "2.1";


    /**
     * Registered client callbacks. The same client can appear more than once and then receives
     * each event once per entry.
     */
    private List<ITransferAidlInterface> mTransfer;

    /**
     * Cached pool, so each TCPConnect runnable gets its own thread. shutdownNow in onDestroy
     * interrupts those threads.
     */
    private ExecutorService mExecutorService;

    /**
     * Gateways whose connection has reported online, keyed by gateway id. Only these can be read
     * through getGw and queryGw or be controlled.
     */
    private Map<String, HgwBean> liveGw;

    /**
     * Gateways added but not yet reported online, keyed by gateway id. addGw uses this map to skip
     * a repeat add.
     */
    private Map<String, HgwBean> offlineGw;

    /**
     * One connection per gateway id. It is stored by buildConnect and dropped when the gateway
     * goes offline.
     */
    private Map<String, TCPConnect> mTCPConnectMap;

    /**
     * Set first in onDestroy, so online changes reported by connections during or after teardown
     * are ignored.
     */
    private AtomicBoolean finished;

    /**
     * Fair lock: waiting threads get it roughly in arrival order. Being reentrant lets addGw call
     * buildConnect while it already holds the write lock.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock(true);


    /**
     * Explicit intent naming this service class, used by closeService to stop the service. The
     * result is null-checked before use.
     */
    private Intent getIntent() {
        Intent intent = new Intent();
        intent.setAction("tuya.intent.action.tcp");
        intent.addCategory("tuya");
        return TuyaUtil.getExplicitIntent(GwTransferService.this, intent, GwTransferService.class.getName());
    }

    @Override
    public void onCreate() {
        L.d(TAG, "GwTransferService onCreate");
        super.onCreate();
        mTransfer = new CopyOnWriteArrayList<>();
        mExecutorService = Executors.newCachedThreadPool();
        liveGw = new HashMap<>(5);
        offlineGw = new HashMap<>(5);
        mTCPConnectMap = new HashMap<>(5);
        finished = new AtomicBoolean(false);
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "GwTransferService onDestroy");
        super.onDestroy();
        finished.set(true);

        lock.writeLock().lock();

        try {
            if (mTCPConnectMap != null) {
                Iterator<Map.Entry<String, TCPConnect>> iterator = mTCPConnectMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    iterator.next().getValue().onDestroy();
                }
            }
            if (mExecutorService != null) {
                mExecutorService.shutdownNow();
            }
            if (mTCPConnectMap != null) {
                mTCPConnectMap.clear();
            }
            if (liveGw != null) {
                liveGw.clear();
            }
            if (offlineGw != null) {
                offlineGw.clear();
            }

            if (mTransfer != null) {
                mTransfer.clear();
            }
        } finally {

            lock.writeLock().unlock();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mTransferServiceAidlInterface;
    }

    @Override
    public void onGwOnlineChanged(String gwId, boolean isOnline) {

        if (finished.get()) {
            return;
        }
        lock.writeLock().lock();
        try {
            if (isOnline) {
                if (offlineGw.containsKey(gwId)) {
                    HgwBean gwBean = offlineGw.get(gwId);
                    liveGw.put(gwId, gwBean);
                    offlineGw.remove(gwId);
                    ArrayList<ITransferAidlInterface> interfaces = new ArrayList<>();
                    for (ITransferAidlInterface transfer : mTransfer) {
                        try {
                            transfer.gwOn(gwBean);
                        } catch (RemoteException e) {
                            L.e(TAG, e.getMessage());
                            // A client that throws RemoteException is treated as gone, and is
                            // removed after the loop.
                            interfaces.add(transfer);
                        }
                    }
                    // mTransfer is copy-on-write, so the loop above walks a snapshot, and failed
                    // clients are removed in one call after it.
                    if (!interfaces.isEmpty()) {
                        mTransfer.removeAll(interfaces);
                    }
                }
            } else {

                if (liveGw.containsKey(gwId)) {
                    HgwBean gwBean = liveGw.get(gwId);
                    liveGw.remove(gwId);
                    ArrayList<ITransferAidlInterface> interfaces = new ArrayList<>();
                    for (ITransferAidlInterface transfer : mTransfer) {
                        try {
                            transfer.gwOff(gwBean);
                        } catch (RemoteException e) {
                            L.e(TAG, e.getMessage());
                            interfaces.add(transfer);
                        }
                    }
                    if (!interfaces.isEmpty()) {
                        mTransfer.removeAll(interfaces);
                    }
                } else {
                    offlineGw.remove(gwId);
                }
                mTCPConnectMap.remove(gwId);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void buildConnect(HgwBean gwBean) {
        // Runs under addGw's write lock. The connection is stored before its runnable starts, so
        // control can find it as soon as the gateway is live.
        lock.writeLock().lock();
        try {
            TCPConnect tcpConnect = new TCPConnect(gwBean, this);
            mTCPConnectMap.put(gwBean.getGwId(), tcpConnect);
            mExecutorService.execute(tcpConnect);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void onResult(HResponse result) {
        lock.readLock().lock();
        try {
            ArrayList<ITransferAidlInterface> interfaces = new ArrayList<>();
            Iterator<ITransferAidlInterface> iterator = mTransfer.iterator();
            while (iterator.hasNext()) {
                ITransferAidlInterface transfer = iterator.next();
                try {

                    transfer.response(result.getGwId(),
                            result.getDevId(),
                            result.getType(),
                            result.getSeq(),
                            result.getCode(),
                            result.getData());
                } catch (RemoteException e) {
                    L.e(TAG, e.getMessage());
                    interfaces.add(transfer);
                }
            }
            if (!interfaces.isEmpty()) {
                mTransfer.removeAll(interfaces);
            }
        } finally {

            lock.readLock().unlock();
        }
    }

    @Override
    public void onResult3_2(HResponse result) {
        lock.readLock().lock();
        try {
            ArrayList<ITransferAidlInterface> interfaces = new ArrayList<>();
            Iterator<ITransferAidlInterface> iterator = mTransfer.iterator();
            while (iterator.hasNext()) {
                ITransferAidlInterface transfer = iterator.next();
                try {

                    transfer.responseByBinary(result.getGwId(),
                            result.getDevId(),
                            result.getType(),
                            result.getSeq(),
                            result.getCode(),
                            result.getDataBinary());
                } catch (RemoteException e) {
                    L.e(TAG, e.getMessage());
                    interfaces.add(transfer);
                }
            }
            if (!interfaces.isEmpty()) {
                mTransfer.removeAll(interfaces);
            }
        } finally {

            lock.readLock().unlock();
        }
    }

    /**
     * Binder calls arrive on binder threads, so every method that touches shared state takes the
     * lock.
     */
    private ITransferServiceAidlInterface.Stub mTransferServiceAidlInterface = new ITransferServiceAidlInterface.Stub() {
        /**
         * 注册服务的回调接口
         *
         * @param transferAidlInterface 服务提供的回调
         */
        @Override
        public void registerCallback(ITransferAidlInterface transferAidlInterface) throws RemoteException {
            lock.writeLock().lock();
            // Nothing checks for duplicates, so registering the same callback twice makes it
            // receive every event twice.
            try {
                mTransfer.add(transferAidlInterface);
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * 添加网关信息,通知网关服务建立长接的连接
         *
         * @param gw 网关信息
         */
        @Override
        public void addGw(HgwBean gw) throws RemoteException {
            GwTransferService.this.addGw(gw);
        }

        /**
         * 移除网关信息,通知网关服务关闭长连接
         *
         * @param gwId 网关的id
         */
        @Override
        public void deleteGw(String gwId) throws RemoteException {
            GwTransferService.this.deleteGw(gwId);
        }

        /**
         * 获取in_line网关信息
         */
        @Override
        public HgwBean getGw(String gwId) throws RemoteException {

            // Only live gateways are returned. A gateway that is still pending gives null, like an
            // unknown id.
            lock.readLock().lock();
            try {
                if (liveGw == null || !liveGw.containsKey(gwId)) {

                    return null;

                } else {

                    return liveGw.get(gwId);
                }
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * 查询当前可用网关信息
         *
         * @return 网关信息列表
         */
        @Override
        public List<HgwBean> queryGw() throws RemoteException {

            lock.readLock().lock();
            try {

                if (liveGw == null) {

                    return null;
                }

                // A new list is returned, so later changes to liveGw don't alter what the caller
                // received.
                return new ArrayList<>(liveGw.values());
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * 设备操作
         *
         * @param gwId    网关id
         * @param uid     用户id
         * @param devId   设备id
         * @param dpValue data point 值
         */
        @Override
        public boolean control(String gwId, String uid, String devId, int protocol, String dpValue) throws RemoteException {
            return GwTransferService.this.control(gwId, uid, devId, protocol, dpValue);
        }

        @Override
        public boolean controlByBinary(String gwId, String uid, String devId, int type, byte[] dataBinary) throws RemoteException {
            return GwTransferService.this.controlByBinary(gwId, uid, devId, type, dataBinary);
        }

        /**
         * 移除监听回调
         *
         * @param appId 当前app的id
         */
        @Override
        public void unRegisterCallback(String appId) throws RemoteException {
            lock.writeLock().lock();
            // The index is stepped back after each removal because the next entry shifts into slot
            // i. With [A, A, B] and appId A, both A entries are removed and B stays.
            // TextUtils.equals treats two nulls as equal, so a null appId matches clients that
            // report a null id.
            try {
                for (int i = 0; i < mTransfer.size(); i++) {
                    try {
                        if (TextUtils.equals(appId, mTransfer.get(i).getAppId())) {

                            mTransfer.remove(i);
                            i--;
                        }
                    } catch (RemoteException e) {
                        // A client that can't give its id is gone, and is removed as the report
                        // loops remove one.
                        e.printStackTrace();
                        mTransfer.remove(i);
                        i--;
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public String getServiceVersion() throws RemoteException {
            return SERVICE_VERSION;
        }

        @Override
        public void closeService() throws RemoteException {
            L.d(TAG, "closeService");
            // Clients are copied under the read lock, and the remote closeService calls then run
            // with no lock held.
            List<ITransferAidlInterface> interfaceList = new ArrayList<>();
            lock.readLock().lock();
            try {
                interfaceList.addAll(mTransfer);
            } finally {

                lock.readLock().unlock();
            }

            ArrayList<ITransferAidlInterface> removeList = new ArrayList<ITransferAidlInterface>();

            for (ITransferAidlInterface iTransferAidlInterface : interfaceList) {

                try {

                    L.d(TAG, "closeService" + iTransferAidlInterface.getAppId());
                    iTransferAidlInterface.closeService();
                } catch (RemoteException e) {

                    L.e(TAG, e.getMessage());
                    removeList.add(iTransferAidlInterface);

                }
            }

            // Clients that failed to answer are removed, then the service stops itself.
            mTransfer.removeAll(removeList);

            Intent intent = getIntent();

            if (intent != null) {

                stopService(intent);
            }
        }
    };


    private void addGw(HgwBean gwBean) {
        // A pending gateway is not added again, and a live one is skipped by the else-if. Only a
        // new id is put in offlineGw and given a connection. Example: adding A twice before it
        // comes online builds one connection, not two.
        lock.writeLock().lock();
        try {
            if (offlineGw != null && offlineGw.containsKey(gwBean.getGwId())) {

                return;

            } else if (liveGw != null && !liveGw.containsKey(gwBean.getGwId())) {

                L.d(TAG, "addGw: " + gwBean.toString());

                offlineGw.put(gwBean.getGwId(), gwBean);

                buildConnect(gwBean);
            }
        } finally {

            lock.writeLock().unlock();
        }
    }

    private void deleteGw(String gwId) {
        lock.writeLock().lock();
        try {
            // Only a live gateway can be deleted, so a pending one keeps its connection. Any
            // exception is logged and swallowed, and the finally block still releases the lock.
            if (liveGw == null || !liveGw.containsKey(gwId)) {

                return;

            } else {

                TCPConnect tcpConnect = mTCPConnectMap.get(gwId);

                L.d(TAG, "deleteGw: " + gwId);

                if (tcpConnect != null) {
                    tcpConnect.onDestroy();
                }
                liveGw.remove(gwId);
            }
        } catch (Exception e) {

            L.e(TAG, e.getMessage());

        } finally {

            lock.writeLock().unlock();
        }
    }

    private boolean control(String gwId, String uid, String devId, int type, String control) {

        lock.readLock().lock();
        try {

            if (liveGw == null || mTCPConnectMap == null || !liveGw.containsKey(gwId) || !mTCPConnectMap.containsKey(gwId)) {
                return false;
            }

            L.d(TAG, "control=" + control + ";gwId=" + gwId + ";uid=" + uid + ";devId=" + devId + ";type=" + type);

            TCPConnect tcpConnect = mTCPConnectMap.get(gwId);

            tcpConnect.control(HardwareUtil.bulidTuyaFrame(type, control));
            return true;
        } finally {
            lock.readLock().unlock();
        }
    }

    private boolean controlByBinary(String gwId, String uid, String devId, int type, byte[] dataBinary) {
        // Same checks and result as control, but the frame is built from raw bytes.
        L.d(TAG, "controlByBinary : ");
        lock.readLock().lock();
        try {
            L.d(TAG, "gwId:" + gwId + "uid:" + uid + "devId:" + devId + "type:" + type +"data:" + dataBinary);
            if (liveGw == null || mTCPConnectMap == null || !liveGw.containsKey(gwId) || !mTCPConnectMap.containsKey(gwId)) {
                return false;
            }

            L.d(TAG, "control=" + ";gwId=" + gwId + ";uid=" + uid + ";devId=" + devId + ";type=" + type);

            TCPConnect tcpConnect = mTCPConnectMap.get(gwId);

            tcpConnect.control(HardwareUtil.bulidTuyaFrame(type, dataBinary));
            return true;
        } finally {
            lock.readLock().unlock();
        }
    }

}

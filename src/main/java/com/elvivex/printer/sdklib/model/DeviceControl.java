package com.elvivex.printer.sdklib.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.elvivex.printer.sdklib.bean.PortParams;
import com.elvivex.printer.sdklib.callback.OnResultResponse;
import com.elvivex.printer.sdklib.callback.OnSendResponse;
import com.elvivex.printer.sdklib.io.BasePort;
import com.elvivex.printer.sdklib.io.EthernetPort;
import com.elvivex.printer.sdklib.io.UsbPort;

import java.util.Vector;

public class DeviceControl {
    private BasePort mBasePort = null;                   // 端口
    
    /**
     * 打开USB端口
     *
     * @param context context
     * @param name 设备名
     * @param callBack 响应回调函数
     * @param handler 回调用Handler，由于此类应用的特殊性，通常都使用UI线程的handler
     */
    public void openUsbPort(Context context, String name,
                            OnResultResponse callBack, Handler handler){
        Log.i("test", "=============name:" + name);
        // When no matching USB device is found, the failure is posted to the handler, so callBack
        // runs on the handler's thread. With no handler, nothing is reported. The current port is
        // kept.
        if (null == name) {
            if(handler != null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(null != callBack){
                            callBack.onFailed();
                        }
                    }
                });
            }
            return;
        }
        // The new port replaces mBasePort, which isConnected, closeUsbPort and
        // sendBytesImmediately all use, once the earlier port is closed.
        closeUsbPort();
        mBasePort = new UsbPort(context, name, callBack, handler);
        mBasePort.connect();// 连接端口
    }
    
    /**
     * 查询指定端口连接状态。
     *
     * @return true 已连接，false 未连接。
     */
    public boolean isConnected(){
        if(null != mBasePort) {
            return mBasePort.isConnected();
        }
        return false;
    }
    
    /**
     * Closes whichever port is open, USB or network, since both share mBasePort.
     */
    public void closeUsbPort(){
        if(null != mBasePort) {
            mBasePort.disConnect();
            mBasePort = null;
        }
    }
    
    
    /**
     * 打开网络端口
     *
     * @param context   context.
     * @param portParam 端口参数,此处传入一个PortParams实例，封装网口参数以备配置.
     * @param callback  端口连接回调方法.
     * @param handler   UI线程handler，处理端口连接状态展示到UI.
     */
    public void openNetPort(Context context, PortParams portParam,
                            OnResultResponse callback, Handler handler) {
        // portParam must not be null. Any earlier port is closed first.
        closeUsbPort();
        mBasePort = new EthernetPort(portParam.getmIpAddr(), portParam.getmPortNumber(),
                callback, handler);
        mBasePort.connect();
    }
    
    
    /**
     * 发送数据至端口
     *
     * @param callback sendResultCallback
     * @param handler  通知UI线程，显示打印失败，即时
     * @param bytes    byteVector
     */
    public void sendBytesImmediately(OnSendResponse callback, Handler handler,
                                     Vector<Byte> bytes) {
        // Before a port is opened, or after it is closed, the bytes are dropped and callback is
        // never called.
        if (null != mBasePort) {
            mBasePort.sendBytesImmediately(callback, handler, bytes);
        }
    }
}

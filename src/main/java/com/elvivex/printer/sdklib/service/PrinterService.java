/*
 * Android bound service that finds a USB printer whose product and vendor ids match a PrinterInfo,
 * opens it through a DeviceControl, and sends text to it as ESC commands. Clients bind, get the
 * service from MyBinder.getService, call openPrintDevice, and then call sendBytes. isConnected
 * reports the port state. The one mDeviceControl field is the shared state: openPrintDevice
 * replaces it, and closePrinter and onDestroy close its port. Results come back through the
 * callbacks passed in along with a handler.
 */
package com.elvivex.printer.sdklib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.elvivex.printer.sdklib.bean.PrinterInfo;
import com.elvivex.printer.sdklib.callback.OnResultResponse;
import com.elvivex.printer.sdklib.callback.OnSendResponse;
import com.elvivex.printer.sdklib.cmd.EscCommand;
import com.elvivex.printer.sdklib.model.DeviceControl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class PrinterService extends Service {
    private static final String TAG = "PrinterService";
    
    /**
     * This is null until the first openPrintDevice. After closePrinter the object stays, but
     * DeviceControl drops its port, so isConnected then returns false.
     */
    private DeviceControl mDeviceControl = null; //设备
    
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new MyBinder, but every one of them hands back this same service
        // instance.
        return new MyBinder();
    }
    
    public class MyBinder extends Binder {
        public PrinterService getService() {
            return PrinterService.this;
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "PrinterService onCreate!");
    }
    
    /**
     * 同过usb端口连接设备,得到设备连接状态的回调
     *
     * @param context  context
     * @param callBack 设备连接状态回调
     * @param handler 回调用Handler，由于此类应用的特殊性，通常都使用UI线程的handler
     */
    public void openPrintDevice(Context context,
                                OnResultResponse callBack,
                                Handler handler, PrinterInfo printerInfo) {
        // Every call closes the port of the previous DeviceControl and builds a fresh one.
        closePrinter();
        mDeviceControl = new DeviceControl();
        // If no attached device matches, getUsbName returns null. openUsbPort then opens nothing
        // and posts onFailed, but only when the handler is non-null.
        mDeviceControl.openUsbPort(context, getUsbName(printerInfo), callBack, handler);
    }
    
    /**
     * 查询端口连接状态，未打开设备时返回false
     *
     * @return boolean
     */
    public boolean isConnected() {
        if (null == mDeviceControl) {
            return false;
        }
        return mDeviceControl.isConnected();
    }
    
    /**
     * 通过事先设定好的命令控制打印机执行打印操作
     *
     * @param response      callback
     * @param handler       handler
     * @param printData     打印内容
     * @param fontSmallFlag 是否使用正常字号，false 时放大字体
     */
    public void sendBytes(final OnSendResponse response,
                          Handler handler, String printData, boolean fontSmallFlag) {
        EscCommand esc = new EscCommand();
        esc.addInitializePrinter();
        if (!fontSmallFlag) {
            // This is added only when fontSmallFlag is false, placing a font A print-mode command
            // between initialisation and the text. When the flag is true, no mode command follows
            // initialisation.
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
        }
        esc.addText(printData);
        //不要缺少
        esc.addPrintAndLineFeed();
        // The bytes come out in the order they were added: initialise, the optional mode command,
        // the text, then print-and-line-feed.
        Vector<Byte> datas = esc.getCommand();
        // If no port is open, the data is dropped without calling response.
        if (null != mDeviceControl) {
            mDeviceControl.sendBytesImmediately(response, handler, datas);
        }
    }
    
    public void closePrinter() {
        if (null != mDeviceControl) {
            mDeviceControl.closeUsbPort();
        }
    }
    
    ////////////////////////////////////////usb特有方法///////////////////////////////////////
    private String getUsbName(PrinterInfo printerInfo) {
        UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = devices.values().iterator();
        int count = devices.size();
        Log.d("test", "count " + count);
        
        // With no USB devices attached the loop is skipped and null is returned, so printerInfo is
        // not read.
        if (count > 0) {
            // 有设备，则遍历设备
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                // The first match is returned. The order comes from HashMap iteration, so with two
                // printers sharing ids, which one opens is not fixed.
                if (checkUsbDevicePidVid(device, printerInfo)) {
                    String devicename=device.getDeviceName();
                    Log.i("test", "getDeviceName ==============" + devicename);
                    return devicename;
                }
                
            }
        }
        return null;
    }
    
    /**
     * 检查设备的PID/VID是否与打印机信息匹配
     *
     * @param dev 当前设备
     * @return boolean 是否匹配
     */
    private boolean checkUsbDevicePidVid(UsbDevice dev, PrinterInfo usbDeviceInfo) {
        boolean rel = false;
        int pid = dev.getProductId();
        int vid = dev.getVendorId();
        Log.i("test", "==============pid=" + pid);
        Log.i("test", "==============vid=" + vid);
        // Both ids must be equal for a match. A null usbDeviceInfo makes this throw a
        // NullPointerException.
        if ((pid == usbDeviceInfo.mProductId) && (vid == usbDeviceInfo.mVendId)) {
            rel = true;
        }
        return rel;
    }
    
    
    @Override
    public void onDestroy() {
        // The port is closed before super.onDestroy, so it is released when the service is
        // destroyed.
        closePrinter();
        super.onDestroy();
    }
}

/*
 * Creates a single instance at class load that joins a BgmController to a BleBgAdapter. The
 * constructor registers BgmEntity as the parser's history class and installs the adapter with
 * BleController. Outgoing bytes reach the app through BgWriteCallback, and parsed history reaches
 * it through BgMessageForwarder. Incoming bytes enter through onReceiveData.
 */
package com.zenlator.lib_command.manager;

import com.zenlator.blecomm.controller.BgmController;
import com.zenlator.blecomm.controller.BleController;
import com.zenlator.blecomm.parser.BgmParser;
import com.zenlator.lib_command.adapter.BleBgAdapter;
import com.zenlator.lib_command.entity.BgmEntity;

public class BgManager {
    private static BgManager instance = new BgManager();
    private BleBgAdapter bgAdapter;
    /**
     * Package-private so both callback classes can read it; while it is null, both drop their
     * events.
     */
    OnMessageCallBack onMessageCallback;
    private BgmController bgmController;

    private BgManager() {
        bgmController = new BgmController();
        BgmParser.setHistoryClass(BgmEntity.class);
        bgAdapter = new BleBgAdapter();
        BleController.setBleAdapter(bgAdapter);
        bgAdapter.setWriteCallback(new BgWriteCallback(this));
        bgmController.setMessageCallback(new BgMessageForwarder(this));
    }

    public static BgManager getInstance() {
        return instance;
    }


    //对外提供接口
    public void getHistory(int position) {
        bgmController.getHistory(position);
    }

    public void onReceiveData(byte[] val) {
        bgAdapter.onReceiveData(val);
    }

    public void setOnMessageCallback(OnMessageCallBack onMessageCallback) {
        this.onMessageCallback = onMessageCallback;
    }

    public interface OnMessageCallBack {
        void messageReceive(BgmEntity bgmEntity, int operation, boolean success, byte[] data);

        void executeWrite(byte[] data);
    }

}

/*
 * ORMLite entity for one participant. Its stored columns are reached through getters and setters.
 * device, headerID and header carry no @DatabaseField, so they live only in memory and are empty
 * on a player read back from the database.
 */
package com.weltadex.juugo.domain.model;

import android.bluetooth.BluetoothDevice;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The user, the computer or a Bluetooth opponent, stored through ORMLite. GameDatabase queries
 * the columns "playerType" and "bluetoothId" by name.
 */
@DatabaseTable
public class Player {

    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField
    private String name;

    /**
     * The column name is set explicitly so that queries naming "bluetoothId" keep working if the
     * Java field is renamed.
     */
    @DatabaseField(columnName = "bluetoothId")
    private String bluetoothId;

    /**
     * Stored by enum name under a fixed column name, the one GameDatabase filters on.
     */
    @DatabaseField(columnName = "playerType", dataType = DataType.ENUM_STRING)
    private PlayerType playerType;

    /**
     * Stored by enum name, so renaming a DeviceType constant leaves older rows unreadable.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    private DeviceType deviceType;

    /**
     * Not stored: the device list of the Bluetooth game fills these for each row.
     */
    public BluetoothDevice device;

    public char headerID;

    public String header;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBluetoothId() {
        return bluetoothId;
    }

    public void setBluetoothId(String bluetoothId) {
        this.bluetoothId = bluetoothId;
    }

    public void setPlayerType(PlayerType playerType) {
        this.playerType = playerType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }
}

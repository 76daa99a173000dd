/*
 * Plain data holder for one vehicle of the tracking account: its device, plate, description,
 * equipment and up to two drivers, by id and by name. Every field is a string and stays null until
 * its setter runs. toString makes an adapter list the vehicle by its plate.
 */
package de.quaviren.idcheck.Models;

/**
 * A vehicle of the GPS-tracking account with its current drivers.
 */
public class MikVehicle {
    private String deviceId;
    private String licensePlate;
    /**
     * lastDriverId and lastDriver2Id hold the two driver slots by id; driverName and driver2Name
     * hold the matching display names.
     */
    private String lastDriverId;
    private String lastDriver2Id;
    private String deviceType;
    private String description;
    private String driverName;
    private String driver2Name;
    private String equipmentType;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getLastDriverId() {
        return lastDriverId;
    }

    public void setLastDriverId(String lastDriverId) {
        this.lastDriverId = lastDriverId;
    }

    public String getLastDriver2Id() {
        return lastDriver2Id;
    }

    public void setLastDriver2Id(String lastDriver2Id) {
        this.lastDriver2Id = lastDriver2Id;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriver2Name() {
        return driver2Name;
    }

    public void setDriver2Name(String driver2Name) {
        this.driver2Name = driver2Name;
    }

    public String getEquipmentType() {
        return equipmentType;
    }

    public void setEquipmentType(String equipmentType) {
        this.equipmentType = equipmentType;
    }

    /**
     * The spinner shows the licence plate.
     */
    @Override
    public String toString() {
        // Null while no plate has been set. The tests select the entry labelled with a plate at
        // position 1 by scanning that plate.
        return licensePlate;
    }
}

package com.ixdavan.mmid.MobileSDK;

/**
 * Status codes as a result of gnsdk bundle operations
 */
public enum GNCacheStatusEnum {

    /**
     * Operation succeeded or there is no pending gnsdk bundle operation
     */
    SUCCESS,
    /**
     * A gnsdk bundle operation is currently in progress
     */
    BUSY,
    /**
     * File not found on system
     */
    FILE_NOT_FOUND,
    /**
     * Failed to open database for gnsdk bundle loading
     */
    OPEN_DATABASE_FAILED,
    /**
     * Failed to load to memory
     */
    MEM_LOAD_FAILED,
    /**
     * The gnsdk bundle(s) were not valid (corrupt or bad format)
     */
    INVALID_BUNDLE,
    /**
     * Failed to update the database with the gnsdk bundles
     */
    DB_UPDATE_FAILED,
    /**
     * Error
     */
    ERROR
}

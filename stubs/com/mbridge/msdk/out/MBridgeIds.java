// Stand-in for the Mintegral splash SDK's MBridgeIds (an ad service, not rebuilt here): the ids of one ad unit.
package com.mbridge.msdk.out;

public class MBridgeIds {
    private final String unitId;

    public MBridgeIds(String unitId) {
        this.unitId = unitId;
    }

    public String getUnitId() {
        return unitId;
    }
}

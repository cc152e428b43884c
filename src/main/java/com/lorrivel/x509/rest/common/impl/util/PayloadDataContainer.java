/*
 * Pairs an upload's byte stream, fixed at construction, with a metadata string that starts empty
 * and can be replaced.
 */
package com.lorrivel.x509.rest.common.impl.util;

public class PayloadDataContainer {

    private final UploadDataOutputStream binaryData;
    private String metaData;
    public PayloadDataContainer(UploadDataOutputStream aStream) {
        binaryData = aStream;
        metaData = "";
    }


    public UploadDataOutputStream getBinaryData() {
        return  binaryData;
    }

    public String getMetaData() {
        return  metaData;
    }

    public void setMetaData(String aDescription) {
        metaData = aDescription;
    }

}

// Stand-in for the maker's service-management library (not available): one stored support request.
package com.pelvanix.servicemgmt.supportrequest;

public class Request {
    public enum Status {
        PENDING,
        DONE,
        FAILED
    }

    private String nodeId;
    private String requestId;
    private Status status = Status.PENDING;
    private String message;
    private byte[] payload;
    private long timestamp;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}

/*
 * Holds one notification's data as a plain mutable bean: the ids of the object, sender and
 * receiver, plus a photograph string, a message, a status and a last-update time. It can be built
 * empty and filled through setters, or filled at once by the seven-argument constructor. Nothing
 * is validated or derived.
 */
package com.braviren.objects.notifications;

import java.util.Date;

public class NotifictionDetails{
    
    private String objId;
    private String senderId;
    private String receiverId;
    private String photograph;
    private String message;
    private String status;
    private Date updatedDate;
    
    /**
     * Leaves every field null; callers must set whatever they later read.
     */
    public NotifictionDetails() {
    }
    
    /**
     * Arguments are stored in the order given, and the last one becomes updatedDate. Nulls are
     * accepted as they are.
     */
    public NotifictionDetails(String objId, String senderId, String receiverId, String photograph, String message, String status, Date updated) {
        this.objId = objId;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.photograph = photograph;
        this.message = message;
        this.status = status;
        this.updatedDate = updated;
    }
    
    public void setObjId(String objId) {
        this.objId = objId;
    }
    
    public String getObjId() {
        return objId;
    }
    
    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }
    
    public String getSenderId() {
        return senderId;
    }
    
    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }
    
    public String getReceiverId() {
        return receiverId;
    }
    
    /**
     * The Notification-prefixed accessors read and write the photograph, message and status
     * fields.
     */
    public void setNotificationPhotograph(String photograph) {
        this.photograph = photograph;
    }
    
    public String getNotificationPhotograph() {
        return photograph;
    }
    
    public void setNotificationMessage(String message) {
        this.message = message;
    }
    
    public String getNotificationMessage() {
        return message;
    }
    
    public void setNotificationStatus(String status) {
        this.status = status;
    }
    
    public String getNotificationStatus() {
        return status;
    }
    
    public void setUpdatedDate(Date updated) {
        this.updatedDate = updated;
    }
    
    public Date getUpdatedDate() {
        return updatedDate;
    }
}

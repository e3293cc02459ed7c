/*
 * Immutable event object posted on the EventBus: an integer code names the event, and up to three
 * untyped payload slots carry its data. Slots that a constructor does not fill stay null, and
 * receivers must cast each payload to the type the sender used, such as the code 10001 event whose
 * payloads are 1 and a list index.
 */
package com.pritario.common;

public class MessageEvent {

    /**
     * Receivers switch on this value to tell events apart; it is fixed at construction and has no
     * setter.
     */
    private int code;//事件码
    private Object dataOne = null;//消息
    private Object dataTwo = null;//消息2
    private Object dataThree = null;//消息3

    public MessageEvent(int code, Object dataOne) {
        this.code = code;
        this.dataOne = dataOne;
    }

    public MessageEvent(int code, Object dataOne, Object dataTwo) {
        this.code = code;
        this.dataOne = dataOne;
        this.dataTwo = dataTwo;
    }

    public MessageEvent(int code, Object dataOne, Object dataTwo, Object dataThree) {
        this.code = code;
        this.dataOne = dataOne;
        this.dataTwo = dataTwo;
        this.dataThree = dataThree;
    }

    public int getCode() {
        return code;
    }

    public Object getDataOne() {
        return dataOne;
    }

    public Object getDataTwo() {
        return dataTwo;
    }

    public Object getDataThree() {
        return dataThree;
    }
}

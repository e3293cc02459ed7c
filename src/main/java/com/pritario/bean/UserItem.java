/*
 * Plain holder for one saved account with public string fields; UserHistoryStore stores lists of
 * it as Gson JSON, and toString gives a flat JSON-style string.
 */
package com.pritario.bean;

public class UserItem {


    public String username;

    public String thumb;

    public String nickname;

    public String type;

    public String logflag;

    /**
     * Holds the password; UserHistoryStore base64-encodes it before storing and decodes it when
     * the history is read back.
     */
    public String pwd;

    public String token;

    public String chid;

    public String instime;

    public String id;

    public String rrltype;

    public String mail;

    public String gender;

    public String subscribe;

    public String fuid;


    @Override
    public String toString() {
        // Every field except pwd is written, so the password never appears in this string; null
        // fields come out as the quoted word null.
        return  "{" +
                "\"username\":\"" + username + "\", " +
                "\"thumb\":\"" + thumb + "\", " +
                "\"nickname\":\"" + nickname + "\", " +
                "\"type\":\"" + type + "\", " +
                "\"logflag\":\"" + logflag + "\", " +
                "\"token\":\"" + token + "\", " +
                "\"chid\":\"" + chid + "\", " +
                "\"instime\":\"" + instime + "\", " +
                "\"id\":\"" + id + "\", " +
                "\"rrltype\":\"" + rrltype + "\", " +
                "\"mail\":\"" + mail + "\", " +
                "\"gender\":\"" + gender + "\", " +
                "\"subscribe\":\"" + subscribe + "\", " +
                "\"fuid\":\"" + fuid + "\"" +
                "}";
    }
}

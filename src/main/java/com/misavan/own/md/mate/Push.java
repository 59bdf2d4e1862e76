/*
 * Holds a push message. The camelCase and underscored spellings of type, index and name are
 * separate fields.
 */
package com.misavan.own.md.mate;

public final class Push {

    public String did;
    public String devType;
    public String dev_type;
    public String dsIndex;
    public String dsindex;

    public String mesg_type;
    public String devName;
    public String dev_name;

    public String sound;

}

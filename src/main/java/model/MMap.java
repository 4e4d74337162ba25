/*
 * Serializable holder pairing a map name with a nullable id.
 */
package model;

import java.io.Serializable;

public class MMap implements Serializable {
    public Long _id;
    public String name;
}

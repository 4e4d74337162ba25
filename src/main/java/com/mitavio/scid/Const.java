/*
 * Shared numeric constants, including the factor that converts hectopascals to millimetres of
 * mercury.
 */
package com.mitavio.scid;

public class Const {
    public static float K = 100f;
    public static float hPaTommHg = 0.7500638f; // 1 hPa  = 0.750064 mmHg

}

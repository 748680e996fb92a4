/*
 * Callback that receives a new left and right temperature together.
 */
package com.elnotec.views;

public interface TempsChangedListener {
    void tempsChanged(float newLeftTemp, float newRightTemp);
}

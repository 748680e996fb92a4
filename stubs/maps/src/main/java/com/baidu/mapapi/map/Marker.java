// Stand-in for the Baidu map SDK Marker: a marker kept by its map with position, icon, anchor, rotation, title and visibility.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Made by {@link BaiduMap#addOverlay}; {@link #remove()} takes it off its map. */
public final class Marker {

    private final BaiduMap map;
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorX;
    private float anchorY;
    private float rotate;
    private String title;
    private boolean visible;
    private boolean removed;

    Marker(BaiduMap map, MarkerOptions options) {
        this.map = map;
        position = options.getPosition();
        icon = options.getIcon();
        anchorX = options.getAnchorX();
        anchorY = options.getAnchorY();
        rotate = options.getRotate();
        title = options.getTitle();
        visible = options.isVisible();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("marker's position can not be null");
        }
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        if (icon == null) {
            throw new IllegalArgumentException("marker's icon can not be null");
        }
        this.icon = icon;
    }

    public float getAnchorX() {
        return anchorX;
    }

    public float getAnchorY() {
        return anchorY;
    }

    public void setAnchor(float anchorX, float anchorY) {
        if (anchorX >= 0f && anchorX <= 1f && anchorY >= 0f && anchorY <= 1f) {
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }

    public float getRotate() {
        return rotate;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Takes the marker off its map; later calls do nothing. */
    public void remove() {
        if (!removed) {
            removed = true;
            map.removeMarker(this);
        }
    }

    /** Stand-in accessor: whether the marker was removed (by {@link #remove()} or the map's clear()). */
    public boolean isRemoved() {
        return removed;
    }

    void markRemoved() {
        removed = true;
    }

    @Override
    public String toString() {
        return "Marker{" + position + (title != null ? ", title=" + title : "") + "}";
    }
}

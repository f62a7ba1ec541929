/*
 * Records path-drawing steps as deferred actions and replays them onto an Android Path at whatever
 * scale is asked for. Each builder call appends a closure that multiplies its coordinates by
 * scaleX and scaleY only at replay time. createPath copies the given base path, or starts empty,
 * and runs the closures in the order they were added, so one recorded shape can be rendered at
 * many sizes.
 */
package com.allatra.libui.drawables.vector;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action3;

public class ScalablePath {
    private int sourceId = -1;
    /**
     * Replayed strictly in insertion order, so a moveTo must be recorded before the lineTo, quadTo
     * or cubicTo segments that continue from it.
     */
    private List<Action3<Path, Float, Float>> commands = new ArrayList<>();

    public ScalablePath(int sourceId) {
        this.sourceId = sourceId;
    }

    public void setFillType(Path.FillType type) {
        commands.add((path, scaleX, scaleY) -> path.setFillType(type));
    }

    public void moveTo(float x, float y) {
        commands.add((path, scaleX, scaleY) -> path.moveTo(x * scaleX, y * scaleY));
    }

    public void quadTo(float x1, float y1, float x2, float y2) {
        commands.add((path, scaleX, scaleY) -> path.quadTo(x1 * scaleX, y1 * scaleY, x2 * scaleX, y2 * scaleY));
    }

    public void lineTo(float x, float y) {
        commands.add((path, scaleX, scaleY) -> path.lineTo(x * scaleX, y * scaleY));
    }

    public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        commands.add((path, scaleX, scaleY) -> path.cubicTo(
                x1 * scaleX, y1 * scaleY,
                x2 * scaleX, y2 * scaleY,
                x3 * scaleX, y3 * scaleY));
    }

    public void close() {
        commands.add((path, scaleX, scaleY) -> path.close());
    }

    public int getSourceId() {
        return sourceId;
    }

    public Path createPath(Path path, float scaleX, float scaleY) {
        // Copying keeps the caller's path unchanged; e.g. moveTo(10, 20) replayed with scale 2 and
        // 0.5 appends a move to (20, 10) on the copy only.
        Path result = path != null ? new Path(path) : new Path();

        for (int i = 0; i < commands.size(); i++) {
            commands.get(i).call(result, scaleX, scaleY);
        }

        return result;
    }
}

package com.allatra.libui.storage.batch;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.allatra.libui.drawables.vector.ScalablePath;
import com.allatra.libui.drawables.vector.VectorCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * A vector image as a list of canvas commands (see LogUtils.commandBatchCommandToReadable) whose
 * arguments are indexes into the lists of paths, paints, matrices and values. The file format it
 * is read from is not in the sources.
 */
public class Batch {
    /**
     * The image's own size, in the units of its paths.
     */
    public float width;
    public float height;
    public final List<VectorCommand> commands = new ArrayList<>();
    public final List<ScalablePath> paths = new ArrayList<>();
    public final List<Paint> paints = new ArrayList<>();
    public final List<Matrix> matrices = new ArrayList<>();
    public final List<Float> values = new ArrayList<>();
}

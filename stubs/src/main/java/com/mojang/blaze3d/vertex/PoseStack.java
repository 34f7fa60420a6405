// Stand-in for Mojang's PoseStack: a stack of 2D transforms (translate and scale; z is ignored).
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new AffineTransform()); }

    // pushPose
    public void m_85836_() { stack.push(new AffineTransform(stack.peek())); }

    // popPose
    public void m_85849_() {
        if (stack.size() == 1) throw new IllegalStateException("popPose without a matching pushPose");
        stack.pop();
    }

    // translate
    public void m_85837_(double x, double y, double z) { stack.peek().translate(x, y); }

    // scale
    public void m_85841_(float x, float y, float z) { stack.peek().scale(x, y); }

    /** Stand-in side: a copy of the current transform, in GUI units. */
    public AffineTransform transform() { return new AffineTransform(stack.peek()); }
}

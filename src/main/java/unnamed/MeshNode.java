/*
 * Mesh render nodes and their hairline shader pass. Each MeshNode is created with node type 5, and
 * Renderer.drawAll draws a consecutive chain of such nodes in one go. It sets up the shared
 * HairlineProgram once, then issues one indexed draw per node using that node's stroke color and
 * buffer offsets. Renderer.initHairline must run before drawAll, since drawAll reads the static
 * program that initHairline creates.
 */
package unnamed;

import android.opengl.GLES20;

public class MeshNode extends RenderNode {
    public StrokeStyle mesh;


    public MeshNode(int pri) {
        // Type 5 is what drawAll matches on to keep walking the chain.
        super((byte) 5, true, false);
        priority = pri;
    }

    public static abstract class Renderer {
        /**
         * Shared across all draws; stays null until initHairline runs.
         */
        public static HairlineProgram hairlineProgram;

        public static boolean initHairline() {
            hairlineProgram = new HairlineProgram("hairline");
            return true;
        }

        public static RenderNode drawAll(RenderNode node, RenderViewport renderGroup) {
            GlStateHelper.setBlend(true);

            HairlineProgram hairlineProgram = Renderer.hairlineProgram;
            // render binds the program and sets all per-frame uniforms once, so the loop only
            // changes the color and vertex pointer per node.
            hairlineProgram.render(renderGroup);

            // Draws consecutive mesh nodes (type 5) and returns the first node of another type
            for (; (node != null) && (node.type == 5); node = node.next) {
                MeshNode sn = (MeshNode) node;
                StrokeStyle lBatch = sn.mesh.current();
                GlColorUtils.setColor(hairlineProgram.colorLocation, lBatch.color, 1);
                // Two GL_SHORT components per vertex, tightly packed (stride 0), starting at this
                // node's own vertex offset.
                GlBridge.gl.vertexAttribPointer(hairlineProgram.positionLocation, 2, GLES20.GL_SHORT, false, 0, sn.vertexOffset);
                int meshMode=1;
                GlBridge.gl.drawElements(meshMode, sn.indexCount, GLES20.GL_UNSIGNED_SHORT, sn.indexOffset);

            }

            return node;
        }

        public static class HairlineProgram extends ShaderProgram {

            public int mvpLocation;
            public int colorLocation;
            public int widthLocation;
            public int screenLocation;

            public int positionLocation;


            public HairlineProgram(String name) {
                // If creation fails, the locations keep their default of 0.
                if (!create(name)) return;

                mvpLocation = getUniform("u_mvp");
                colorLocation = getUniform("u_color");
                widthLocation = getUniform("u_width");
                screenLocation = getUniform("u_screen");
                positionLocation = getAttrib("a_pos");
            }

            public void render(RenderViewport renderGroup) {

                useProgram();

                GlStateHelper.enableVertexArrays(positionLocation, -1);

                //Set the model-view-projection matrix
                renderGroup.mvp.setAsUniform(mvpLocation);

                //Set half the screen size
                GlBridge.gl.uniform2f(screenLocation, renderGroup.getWidth() / 2.0f, renderGroup.getHeight() / 2.0f);

                //Set line width
                GlBridge.gl.uniform1f(widthLocation, 1.5f);

                GlBridge.gl.lineWidth(2f);

            }


        }

    }}

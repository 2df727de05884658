/*
 * Runs the coremod's transformers over compiled test classes in a separate class loader and
 * inspects the resulting bytes with ASM's tree API. The tests check four things: the renderer is
 * reparented onto the LOTR renderer, a class-name constant is rewritten, onRenderTick's stores
 * change while restore's do not, and an unrelated class comes back byte for byte.
 */
package talriMex.legendsLotr.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class LegendsLotrClassTransformerTest {

    /**
     * Internal name that the superclass, the super-call owners and the rewritten constant must all
     * become.
     */
    private static final String LOTR_RENDERER = "lotr/client/LOTREntityRenderer";

    /**
     * Maps a dotted name such as a.b.C to the resource /a/b/C.class on the test classpath; a
     * missing resource gives a NullPointerException.
     */
    private static byte[] original(String className) throws Exception {
        return Files.readAllBytes(Paths.get(LegendsLotrClassTransformerTest.class.getResource("/" + className.replace('.', '/') + ".class").toURI()));
    }

    private static URL location(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }

    // Passes the class through every transformer that the loading plugin names, as the game does: the coremod
    // and ASM are loaded apart from the mods' classes, which they see only as bytes.
    private static byte[] transformed(String className) throws Exception {
        // A null parent limits lookup to these two locations and the JDK's bootstrap classes.
        ClassLoader game = new URLClassLoader(new URL[] { location(LegendsLotrLoadingPlugin.class), location(ClassWriter.class) }, null);
        // Classes from this loader are distinct from the test's copies of the same names, so they
        // are used only through reflection.
        Object plugin = game.loadClass(LegendsLotrLoadingPlugin.class.getName()).newInstance();
        byte[] bytes = original(className);
        // Transformers run in the listed order, each receiving the previous output, with the
        // dotted name passed as both name and transformed name.
        for (String transformerName : (String[]) plugin.getClass().getMethod("getASMTransformerClass").invoke(plugin)) {
            Object transformer = game.loadClass(transformerName).newInstance();
            bytes = (byte[]) transformer.getClass().getMethod("transform", String.class, String.class, byte[].class)
                .invoke(transformer, className, className, bytes);
        }
        return bytes;
    }

    private static ClassNode transformedNode(String className) throws Exception {
        ClassNode classNode = new ClassNode();
        // Flags 0 keep labels and line numbers in the instruction list.
        new ClassReader(transformed(className)).accept(classNode, 0);
        return classNode;
    }

    private static MethodNode method(ClassNode classNode, String name) {
        for (MethodNode method : classNode.methods) {
            if (method.name.equals(name)) {
                return method;
            }
        }
        // Returns the first method with that name in class-file order, ignoring descriptors.
        throw new AssertionError("no method " + name);
    }

    private static List<AbstractInsnNode> instructions(MethodNode method) {
        return Arrays.asList(method.instructions.toArray());
    }

    @Test
    public void rendererIsReparentedOntoLotrRenderer() throws Exception {
        ClassNode renderer = transformedNode("com.tihyo.legends.management.LegendsEntityRenderer");

        assertEquals(LOTR_RENDERER, renderer.superName);
        // Each of these methods compiles to a single call, the super call, so its list of call
        // owners must be exactly the LOTR renderer.
        for (String name : new String[] { "<init>", "updateCameraAndRender" }) {
            List<String> owners = new ArrayList<>();
            for (AbstractInsnNode insn : instructions(method(renderer, name))) {
                if (insn instanceof MethodInsnNode) {
                    owners.add(((MethodInsnNode) insn).owner);
                }
            }
            assertEquals(name, Arrays.asList(LOTR_RENDERER), owners);
        }
    }

    @Test
    public void reflectiveRendererNameBecomesLotrs() throws Exception {
        List<Object> constants = new ArrayList<>();
        for (AbstractInsnNode insn : instructions(method(transformedNode("com.tihyo.legends.handlers.ASMClientMethods"), "rendererNames"))) {
            if (insn instanceof LdcInsnNode) {
                constants.add(((LdcInsnNode) insn).cst);
            }
        }

        assertEquals(Arrays.asList(LOTR_RENDERER, "entityRenderer"), constants);
    }

    /**
     * Records, for each PUTFIELD, the opcode just before it, which pushed the stored value: f =
     * renderer compiles to ALOAD 0, ALOAD 1, PUTFIELD and gives ALOAD.
     */
    private static List<Integer> opcodesStored(MethodNode method) {
        List<Integer> opcodes = new ArrayList<>();
        for (AbstractInsnNode insn : instructions(method)) {
            if (insn.getOpcode() == Opcodes.PUTFIELD) {
                opcodes.add(insn.getPrevious().getOpcode());
            }
        }
        return opcodes;
    }

    @Test
    public void renderTickLeavesRendererInsteadOfSwappingIt() throws Exception {
        ClassNode handler = transformedNode("com.tihyo.legends.handlers.LegendsClientEventHandler");

        // As compiled, onRenderTick has three stores preceded by ALOAD, ALOAD and GETFIELD;
        // afterwards there must be two, storing null and then a field read.
        assertEquals(Arrays.asList(Opcodes.ACONST_NULL, Opcodes.GETFIELD), opcodesStored(method(handler, "onRenderTick")));
        assertEquals(Arrays.asList(Opcodes.ALOAD), opcodesStored(method(handler, "restore")));
    }

    @Test
    public void otherClassesComeBackUnchanged() throws Exception {
        String className = "net.minecraft.client.renderer.EntityRenderer";

        // Compared byte for byte, so any rewrite fails even if it leaves the behaviour the same.
        assertArrayEquals(original(className), transformed(className));
    }
}

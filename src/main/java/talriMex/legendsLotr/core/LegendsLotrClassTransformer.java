/*
 * Rewrites the bytecode of a fixed set of named classes as the launcher loads them, so that
 * renderer classes from other mods build on LOTR_RENDERER instead of the vanilla entity renderer.
 * transform matches the dotted transformedName against those names and passes the raw bytes to one
 * of three patch methods. Each patch method parses the class into an ASM tree, edits instructions
 * in place, and writes it back with ClassWriter computing max stack and locals. Renderer
 * subclasses get a new superclass and call owners, helper classes get a string constant swapped,
 * and client event handlers have renderer field stores turned into no-ops; any other class comes
 * back unchanged.
 */
package talriMex.legendsLotr.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class LegendsLotrClassTransformer implements IClassTransformer {
	
    /**
     * These constants use the slash-separated internal form, because they are compared with and
     * written into bytecode owners and constants, not Java source names.
     */
    private static final String VANILLA_RENDERER = "net/minecraft/client/renderer/EntityRenderer";
    /**
     * Second name accepted as an owner of vanilla renderer calls, matched exactly like
     * VANILLA_RENDERER.
     */
    private static final String VANILLA_RENDERER_OBF = "blt"; // Obfuscated name
    private static final String LOTR_RENDERER = "lotr/client/LOTREntityRenderer";

    static {
        // Runs once when this class is first loaded, so the log shows the transformer was picked
        // up.
        System.out.println("[LegendsLOTR] TRANSFORMER INITIALIZED - Ready to patch!");
    }

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass) {
        // Log all classes we're analyzing (only show ones that might be relevant)
        if (transformedName.contains("EntityRenderer") || 
            transformedName.contains("ASMClient") || 
            transformedName.contains("ClientEventHandler")) {
            System.out.println("[LegendsLOTR] Analyzing: " + transformedName);
        }
        
        // Matches are exact string comparisons and each branch returns, so at most one patch runs
        // per class and a renamed or moved class passes through untouched.
        if (transformedName.equals("com.tihyo.legends.management.LegendsEntityRenderer")) {
            System.out.println("[LegendsLOTR] *** PATCHING LegendsEntityRenderer ***");
            return patchEntityRenderer(basicClass);
        }

        if (transformedName.equals("com.tihyo.superheroes.management.SuperHeroesEntityRenderer") ||
            transformedName.equals("com.tihyo.superheroes.client.SuperHeroesEntityRenderer")) {
            System.out.println("[LegendsLOTR] *** PATCHING SuperHeroesEntityRenderer ***");
            return patchEntityRenderer(basicClass);
        }

        if (transformedName.equals("com.tihyo.legends.handlers.ASMClientMethods") ||
            transformedName.equals("com.tihyo.superheroes.handlers.ASMClientMethods")) {
            System.out.println("[LegendsLOTR] *** PATCHING ASMClientMethods ***");
            return patchASMClientMethods(basicClass);
        }

        if (transformedName.equals("com.tihyo.legends.handlers.LegendsClientEventHandler") ||
            transformedName.equals("com.tihyo.superheroes.handlers.SuperHeroesClientEventHandler")) {
            System.out.println("[LegendsLOTR] *** PATCHING " + transformedName + " ***");
            return patchClientEventHandler(basicClass);
        }

        return basicClass;
    }

    private byte[] patchEntityRenderer(byte[] basicClass) {
        ClassNode classNode = new ClassNode();
        // None of the edits here change instruction count or stack shape, so COMPUTE_MAXS is
        // enough and the frames read with flag 0 are written back as they are.
        new ClassReader(basicClass).accept(classNode, 0);

        // Kept before overwriting because the constructor pass below needs it to recognise the
        // super constructor call.
        String oldSuper = classNode.superName;
        classNode.superName = LOTR_RENDERER;
        System.out.println("[LegendsLOTR]   Superclass: " + oldSuper + " -> " + LOTR_RENDERER);

        for (MethodNode method : classNode.methods) {
            for (int i = 0; i < method.instructions.size(); i++) {
                AbstractInsnNode insn = method.instructions.get(i);

                if (insn instanceof MethodInsnNode) {
                    MethodInsnNode methodInsn = (MethodInsnNode) insn;

                    // Name and descriptor stay the same, so each redirected call resolves only if
                    // LOTR_RENDERER declares or inherits a matching method.
                    if (methodInsn.owner.equals(VANILLA_RENDERER) || 
                        methodInsn.owner.equals(VANILLA_RENDERER_OBF)) {
                        System.out.println("[LegendsLOTR]   Redirect: " + methodInsn.owner + "." + methodInsn.name);
                        methodInsn.owner = LOTR_RENDERER;
                    }

                    if (method.name.equals("<init>") && insn.getOpcode() == Opcodes.INVOKESPECIAL) {
                        if (methodInsn.owner.equals(oldSuper)) {
                            System.out.println("[LegendsLOTR]   Fix constructor: " + oldSuper + " -> " + LOTR_RENDERER);
                            methodInsn.owner = LOTR_RENDERER;
                        }
                    }
                }
            }
        }

        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classNode.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Scans every string LDC constant in every method, though only one exact value is ever
     * replaced.
     */
    private byte[] patchASMClientMethods(byte[] basicClass) {
        ClassNode classNode = new ClassNode();
        new ClassReader(basicClass).accept(classNode, 0);

        for (MethodNode method : classNode.methods) {
            for (int i = 0; i < method.instructions.size(); i++) {
                AbstractInsnNode insn = method.instructions.get(i);

                if (insn instanceof LdcInsnNode) {
                    LdcInsnNode ldc = (LdcInsnNode) insn;
                    if (ldc.cst instanceof String) {
                        String str = (String) ldc.cst;

                        // Redirect reflective lookups of the vanilla renderer class
                        if (str.equals(VANILLA_RENDERER)) {
                            // The replacement keeps the slash form, matching how the original
                            // constant was written.
                            ldc.cst = LOTR_RENDERER;
                            System.out.println("[LegendsLOTR]   Fixed reflection string");
                        } else if (str.equals("entityRenderer") || str.equals("field_71460_t")) {
                            // Field names are left unchanged.
                        } else if (str.startsWith("func_")) {
                            // Method names are left unchanged.
                        }
                    }
                }
            }
        }

        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classNode.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Neutralises stores to renderer fields in one render tick method, so the handler can no
     * longer swap the game's renderer.
     */
    private byte[] patchClientEventHandler(byte[] basicClass) {
        ClassNode classNode = new ClassNode();
        new ClassReader(basicClass).accept(classNode, 0);

        boolean modified = false;

        for (MethodNode method : classNode.methods) {
            // Because of the break below, only the first method with a matching name is scanned,
            // which is also why modified never needs resetting.
            if (method.name.equals("onRenderTick") || method.name.equals("func_147272_a")) {
                System.out.println("[LegendsLOTR]   Found method: " + method.name);

                // Look for assignments to the fields "entityRenderer" and "prevRenderer"

                for (int i = 0; i < method.instructions.size(); i++) {
                    AbstractInsnNode insn = method.instructions.get(i);
                    
                    // Look for assignment opcode: PUTFIELD
                    if (insn instanceof FieldInsnNode) {
                        FieldInsnNode fieldInsn = (FieldInsnNode) insn;
                        
                        // Field names are matched by their deobfuscated or SRG name.
                        
                        // Drop 'this.entityRenderer = something', leaving the field as it is
                        if ((fieldInsn.name.equals("entityRenderer") || fieldInsn.name.equals("field_71460_t"))
                             && fieldInsn.getOpcode() == Opcodes.PUTFIELD) {
                            
                            // The store is changed only when the value comes straight from a local
                            // variable, the instruction just before the PUTFIELD.
                            AbstractInsnNode prev = method.instructions.get(i - 1);
                            if (prev.getOpcode() == Opcodes.ALOAD ) {
                                // PUTFIELD consumes the object and the value; POP2 discards the
                                // same two single-slot references, so the stack stays balanced and
                                // the field keeps its old value.
                                method.instructions.set(fieldInsn, new InsnNode(Opcodes.POP2));
                                modified = true;
                                System.out.println("[LegendsLOTR]   Neutralized renderer swap (method 1)");
                            }
                        }
                        
                        // For prevRenderer pattern
                         if ((fieldInsn.name.equals("prevRenderer") || fieldInsn.name.equals("field_"))
                             && fieldInsn.getOpcode() == Opcodes.PUTFIELD) {
                             
                            AbstractInsnNode prev = method.instructions.get(i - 1);
                            if (prev.getOpcode() == Opcodes.ALOAD  ) {
                                // Here the store itself stays, but the ALOAD feeding it is swapped
                                // for ACONST_NULL; both push one reference, so the field is set to
                                // null with no change in stack depth.
                                method.instructions.set(prev, new InsnNode(Opcodes.ACONST_NULL));
                                modified = true;
                                System.out.println("[LegendsLOTR]   Neutralized prevRenderer save");
                            }
                         }
                    }
                }
                
                if (modified) {
                    System.out.println("[LegendsLOTR]   Successfully patched " + method.name);
                }
                // Stops after the first matching method whether or not any instruction was
                // changed.
                break; 
            }
        }

        // The class is rewritten even when nothing was modified, which simply reproduces the
        // parsed class.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classNode.accept(writer);
        return writer.toByteArray();
    }
}

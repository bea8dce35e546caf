import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Copies the platform jar, changing only class-file flags and markers so that the project's
 * top-level classes can reach what the platform's inner and anonymous classes reached: private
 * dropped from every field, method and InnerClasses entry; synthetic dropped from fields named
 * this$N and val$...; EnclosingMethod attributes and InnerClasses entries without a simple name
 * dropped. Method code is copied as it stands.
 * Usage: java -cp asm.jar OpenPlatform.java IN.jar OUT.jar
 */
public class OpenPlatform {
   public static void main(String[] args) throws Exception {
      Path out = Path.of(args[1]);
      // toAbsolutePath first: a bare name such as out.jar has no parent otherwise, so getParent
      // would return null.
      Files.createDirectories(out.toAbsolutePath().getParent());
      try (ZipFile in = new ZipFile(args[0]); ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out))) {
         // Every entry is copied in input order, directories and resources too; only .class
         // entries are rewritten.
         for (Enumeration<? extends ZipEntry> entries = in.entries(); entries.hasMoreElements();) {
            ZipEntry entry = entries.nextElement();
            byte[] bytes;
            try (InputStream stream = in.getInputStream(entry)) {
               bytes = stream.readAllBytes();
            }
            if (entry.getName().endsWith(".class")) {
               bytes = open(bytes);
            }
            // A fresh entry, not the input one: the input's stored sizes and CRC would not match
            // the rewritten bytes.
            zip.putNextEntry(new ZipEntry(entry.getName()));
            zip.write(bytes);
            zip.closeEntry();
         }
      }
   }

   static byte[] open(byte[] bytes) {
      ClassReader reader = new ClassReader(bytes);
      // Passing the reader reuses its constant pool; flags 0 skips recomputing frames and
      // maximums, which the unchanged code does not need.
      ClassWriter writer = new ClassWriter(reader, 0);
      reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
         @Override
         public void visitOuterClass(String owner, String name, String descriptor) {
         }

         @Override
         public void visitInnerClass(String name, String outerName, String innerName, int access) {
            // Anonymous classes have a null inner name, so their entries are not passed on.
            if (innerName != null) {
               super.visitInnerClass(name, outerName, innerName, access & ~Opcodes.ACC_PRIVATE);
            }
         }

         @Override
         public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
            access &= ~Opcodes.ACC_PRIVATE;
            // matches needs the whole name to fit, so this$0 qualifies but this$0x does not. javac
            // does not let source refer to synthetic fields.
            if (name.matches("this\\$\\d+") || name.startsWith("val$")) {
               access &= ~Opcodes.ACC_SYNTHETIC;
            }
            return super.visitField(access, name, descriptor, signature, value);
         }

         @Override
         public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            return super.visitMethod(access & ~Opcodes.ACC_PRIVATE, name, descriptor, signature, exceptions);
         }
      }, 0);
      return writer.toByteArray();
   }
}

/*
 * Build tool for the device framework's stand-in (stubs/framework): copies Robolectric's
 * android-all jar, adding to each framework class that the stubs compiled the fields and methods that
 * android-all lacks, so that Robolectric runs the device's WifiManager members.
 * Arguments: android-all jar, the compiled main classes, the merged jar to write.
 */
package com.symbol.fusionservice.stubs;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

public class MergeAndroidAll {

    public static void main(String[] args) throws IOException {
        Path androidAll = Paths.get(args[0]);
        Path classes = Paths.get(args[1]);
        Path merged = Paths.get(args[2]);
        List<Path> stubs;
        try (Stream<Path> files = Files.walk(classes.resolve("android"))) {
            stubs = files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
        }
        Files.copy(androidAll, merged, StandardCopyOption.REPLACE_EXISTING);
        try (FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + merged.toUri()),
                Collections.emptyMap())) {
            for (Path stub : stubs) {
                Path entry = jar.getPath(classes.relativize(stub).toString());
                Files.write(entry, merge(Files.readAllBytes(entry), Files.readAllBytes(stub)));
                System.out.println("merged " + entry);
            }
        }
    }

    private static byte[] merge(byte[] framework, byte[] stub) {
        ClassNode target = read(framework);
        ClassNode source = read(stub);
        for (FieldNode field : source.fields) {
            if (target.fields.stream().noneMatch(f -> f.name.equals(field.name))) {
                target.fields.add(field);
            }
        }
        for (MethodNode method : source.methods) {
            // Neither the stub's constructor nor a static initializer is taken.
            if (!method.name.startsWith("<") && target.methods.stream().noneMatch(
                    m -> m.name.equals(method.name) && m.desc.equals(method.desc))) {
                target.methods.add(method);
            }
        }
        ClassWriter writer = new ClassWriter(0);
        target.accept(writer);
        return writer.toByteArray();
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node;
    }
}

package de.fendator.tools.codegeneration.file;

import de.fendator.tools.codegeneration.MockCreator;
import de.fendator.tools.codegeneration.MockDescriptor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;

public class FileSourceCodeMaker {

    private String outputPath;

    public FileSourceCodeMaker(String outputPath) {
        this.outputPath = outputPath;
    }

    public void save(MockDescriptor descriptor, String source)
            throws IOException {
        StringBuffer output = new StringBuffer();
        // The stamp must stay the first line, because isUptodate reads only the first line and
        // compares it with a freshly built stamp.
        output.append(getStampLine(descriptor) + "\n");
        output.append(source);
        File dir = new File(getDirName(descriptor));
        if (!dir.exists()) {
            if (!dir.mkdirs())
                throw new IOException("unable to create " + dir.toString());
        }
        BufferedWriter writer = new BufferedWriter(new FileWriter(
                getFileName(descriptor)));
        try {
            writer.write(output.toString());
        } finally {
            writer.close();
        }

    }

    /**
     * Turns "a.b" into "a/b/" using the platform separator. The trailing separator lets callers
     * append a file name directly, and an empty package gives "".
     */
    private static String packageNameToDirName(String packageName) {
        StringTokenizer tokenizer = new StringTokenizer(packageName, ".");
        StringBuffer returnBuffer = new StringBuffer();
        while (tokenizer.hasMoreTokens()) {
            returnBuffer.append(tokenizer.nextToken()).append(File.separator);
        }
        return returnBuffer.toString();
    }

    public String getFileName(MockDescriptor descriptor) {
        // Example: outputPath "out", package "a.b" and name "Foo" give "out/a/b/MockFoo.java".
        return getDirName(descriptor) + "Mock" + descriptor.name + ".java";
    }

    private String getDirName(MockDescriptor descriptor) {
        return outputPath + File.separator
                + packageNameToDirName(descriptor.getTargetPackageName());
    }

    /**
     * checks whether a Mock is uptodate
     *
     * @param descriptor
     * @return true if the mock exists and its hashCode is the most recent
     *         hashCode
     */
    public boolean isUptodate(MockDescriptor descriptor) {

        String fileName = getFileName(descriptor);
        LineNumberReader reader = null;
        try {
            reader = new LineNumberReader(new FileReader(fileName));
            String line = reader.readLine();
            return line.startsWith(getStampLine(descriptor));
        } catch (Exception e) {
            return false;
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e1) {
                }
        }

    }

    private String getStampLine(MockDescriptor descriptor) {
        // A new version or a different descriptor hashCode changes this line, which makes every
        // existing mock count as out of date.
        return "// MockCreator v" + MockCreator.version + "; HashCode:"
                + descriptor.hashCode() + "; " + descriptor.getSourceFQN();
    }

}

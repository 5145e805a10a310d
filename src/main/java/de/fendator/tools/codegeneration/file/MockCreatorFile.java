package de.fendator.tools.codegeneration.file;

import de.fendator.tools.codegeneration.ArgumentParser;
import de.fendator.tools.codegeneration.MockCreator;
import de.fendator.tools.codegeneration.MockDescriptor;

import java.util.Iterator;
import java.util.List;

public class MockCreatorFile {

    private static void printBanner() {
        System.out
                .println("MockCreator v"
                        + MockCreator.version
                        + " by example maker (www.maker.example) and co-author (coauthor.example)");
    }

    private static void printUsage() {
        printBanner();
        System.out.println("Usage:");
        System.out
                .println("de.fendator.tools.codegeneration.file.MockCreatorFile [options] interfaceName");
        System.out.println("Available options are:");
        System.out.println("-o outputDirectory (default is .)");
        System.out
                .println("-d java style separated list of source directories");
        System.out
                .println("-p target package (default is autodetect)");
        System.out
                .println("-u generate mock even if up-to-date");

    }

    public static void main(String[] args) {
        try {
            printBanner();
            ArgumentParser parser = new ArgumentParser(args);
            String outputPath = parser.getOutputPath();
            FileSourceCodeMaker maker = new FileSourceCodeMaker(outputPath);
            List interfaceNames = parser.getInterfaceNames();

            // This check runs before the loop, so an empty name list prints usage and exits with
            // status 1.
            if (interfaceNames.size() == 0) {
                System.err.println("No interface(s) provided");
                System.err.println();
                printUsage();
                System.exit(1);
            }
            for (Iterator iter = interfaceNames.iterator(); iter.hasNext();) {
                String interfaceName = (String) iter.next();
                MockDescriptor descriptor = new MockDescriptor(interfaceName);
                // a name starting with "Mock" is taken as an existing mock to update
                if (descriptor.name.startsWith("Mock")) {
                    descriptor = new MockDescriptor(interfaceName, null, true);
                    System.out.print("Updating " + descriptor.getSourceFQN());
                } else
                    System.out.print("Mocking " + descriptor.getSourceFQN());
                // The target package is applied before the up-to-date check and the save because
                // it decides the output file path. An empty value keeps the autodetected package.
                String targetPackage = parser.getTargetPackage();
                if (targetPackage != null && targetPackage.length() != 0)
                    descriptor.setTargetPackageName(targetPackage);

                // The stamp comparison runs only when the parser asks to skip up-to-date mocks.
                // Otherwise the mock is always rewritten.
                if (parser.getSkipUptodate() && maker.isUptodate(descriptor))
                    System.out.print(", up to date, skipped");
                else {
                    // A non-interface only gets a warning, and its mock is still generated.
                    if(!descriptor.isInterface())
                        System.out.print(" (warning: not an interface)");
                    maker.save(descriptor, MockCreator.createMock(descriptor));
                }

                System.out.println();
            }
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            printUsage();
            System.exit(1);
        }
    }

}

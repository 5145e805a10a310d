/*
 * Reads the command line in one pass in the constructor, and the getters then hand out the result.
 * Options and names may come in any order. Each of -o, -d and -p consumes the following argument,
 * and a repeated option overwrites the earlier value. Names ending in ".java" become dotted type
 * names only after the whole array is read, against the directories the last -d gave.
 */
package de.fendator.tools.codegeneration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Command line: -o outputDirectory, -d source directories, -p target package, -u, then the type
 * names. A name ending in ".java" is a source file under one of the source directories.
 */
public class ArgumentParser
{
    /**
     * Defaults for absent options: output and sources in the current directory, no target package,
     * and up-to-date mocks skipped; -u can only turn skipping off.
     */
    private String outputPath = ".";
    private String[] sourceDirs = { "." };
    private String targetPackage = null;
    private boolean skipUptodate = true;
    private List interfaceNames = new ArrayList();

    public ArgumentParser( String[] args ) throws IOException
    {
        for( int i = 0; i < args.length; i++ )
        {
            if( args[i].equals( "-u" ) )
                skipUptodate = false;
            else if( args[i].equals( "-o" ) || args[i].equals( "-d" ) || args[i].equals( "-p" ) )
            {
                String option = args[i];
                // An option given last has no value to take, so { "a.Foo", "-o" } fails naming -o
                // instead of reading past the array.
                if( i + 1 >= args.length )
                    throw new IllegalArgumentException( "option " + option + " needs a value" );
                String value = args[++i];
                if( option.equals( "-o" ) )
                    outputPath = value;
                else if( option.equals( "-p" ) )
                    targetPackage = value;
                else
                {
                    // The tokenizer drops empty pieces, so "src::gen" on Unix still gives exactly
                    // two directories.
                    StringTokenizer tokenizer = new StringTokenizer( value, File.pathSeparator );
                    sourceDirs = new String[ tokenizer.countTokens() ];
                    for( int j = 0; j < sourceDirs.length; j++ )
                        sourceDirs[j] = tokenizer.nextToken();
                }
            }
            else if( args[i].startsWith( "-" ) )
                throw new IllegalArgumentException( "unknown option " + args[i] );
            else
                interfaceNames.add( args[i] );
        }
        // source files are resolved last, so -d may come after them
        for( int i = 0; i < interfaceNames.size(); i++ )
        {
            String name = (String)interfaceNames.get( i );
            if( name.endsWith( ".java" ) )
                interfaceNames.set( i, getTypeName( name ) );
        }
    }

    /**
     * Canonical paths make relative and ".." forms compare alike, and the trailing separator keeps
     * "src" from matching files under "src2". The first listed directory that holds the file wins:
     * /w/src with /w/src/a/b/Foo.java leaves "a/b/Foo", which becomes "a.b.Foo".
     */
    private String getTypeName( String sourceFile ) throws IOException
    {
        String path = new File( sourceFile ).getCanonicalPath();
        for( int i = 0; i < sourceDirs.length; i++ )
        {
            String dir = new File( sourceDirs[i] ).getCanonicalPath() + File.separator;
            if( path.startsWith( dir ) )
                return path.substring( dir.length(), path.length() - ".java".length() )
                        .replace( File.separatorChar, '.' );
        }
        throw new IllegalArgumentException( sourceFile + " is in none of the source directories" );
    }

    public String getOutputPath()
    {
        return outputPath;
    }

    public String getTargetPackage()
    {
        return targetPackage;
    }

    public boolean getSkipUptodate()
    {
        return skipUptodate;
    }

    public List getInterfaceNames()
    {
        return interfaceNames;
    }
}

/*
 * Produces the whole mock source as one string from a MockDescriptor. It walks the descriptor's
 * methods twice. The first pass fills a shared signature map. The second gives each method a
 * MethodGenerator, whose mock methods and configuration methods collect in two buffers. The outer
 * class receives the constructors and mock methods. The nested static PreMock receives its own
 * constructors and the configuration methods, and both classes get the same signature helper.
 */
package de.fendator.tools.codegeneration;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes the source of the mock class for a MockDescriptor. The generated class calls
 * de.fendator.mock.MockCore at run time.
 */
public class MockCreator
{
    public static final String version = "1.0";

    public static String createMock( MockDescriptor md ) throws InstantiationException, IllegalAccessException
    {
        List methods = md.getMethods();
        // every signature must be counted before any helper is named
        Map signatures = new HashMap();
        for( Iterator i = methods.iterator(); i.hasNext(); )
            MethodGenerator.addSignatures( signatures, (Method)i.next() );

        StringBuffer mockMethods = new StringBuffer();
        StringBuffer configurationMethods = new StringBuffer();
        for( Iterator i = methods.iterator(); i.hasNext(); )
        {
            MethodGenerator generator = new MethodGenerator( (Method)i.next(), signatures, md.isInterface() );
            mockMethods.append( generator.getMethodMockMethods() );
            configurationMethods.append( generator.getMethodConfigurationMethods() );
        }

        // One helper text serves both classes, and each resolves id against its own field, so a
        // method key reads as target full name, "#", id, "." and the method string.
        String signatureMethod = "" +
                "    private String getClassObjectMethodSignature(String method)\n" +
                "    {\n" +
                "        return \"" + md.getTargetFullName() + "#\" + id + \".\" + method;\n" +
                "    }\n" ;
        StringBuffer src = new StringBuffer();
        // An empty target package means the default package, where a package statement would not
        // compile.
        if( md.getTargetPackageName().length() != 0 )
            src.append( "package " ).append( md.getTargetPackageName() ).append( ";\n\n" );
        src.append( "import de.fendator.mock.MockCore;\n\n" );
        // A nested type's binary name uses '$', but source needs '.', so a.Outer$Inner is written
        // a.Outer.Inner.
        src.append( "public class Mock" ).append( md.name )
                .append( md.isInterface() ? " implements " : " extends " )
                .append( md.getSourceFQN().replace( '$', '.' ) ).append( "\n{\n" );
        // no initializer: a mocked method called from the super constructor sets it first
        src.append( "    private String id;\n\n" );
        src.append( MethodGenerator.getCtors( md ) );
        src.append( mockMethods );
        src.append( signatureMethod );
        src.append( "\n" +
                "    public static class PreMock\n" +
                "    {\n" +
                "        private String id;\n" +
                "        public PreMock(String id) { this.id = id; }\n" +
                "        private String __id() { return id; }\n\n" );
        src.append( MethodGenerator.getPreMockCtors( md ) );
        src.append( configurationMethods );
        src.append( signatureMethod );
        src.append( "    }\n}\n" );
        return src.toString();
    }
}

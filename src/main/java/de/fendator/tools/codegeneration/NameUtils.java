package de.fendator.tools.codegeneration;

/**
 * Names built from classes, used as parts of generated identifiers.
 */
public class NameUtils
{
    /**
     * The class name without its package, plus "Array" for each array dimension: int[][] gives
     * "intArrayArray", java.util.Map$Entry gives "Map$Entry".
     */
    public static String getHumanizedName( Class c )
    {
        String suffix = "" ;
        while( c.isArray() )
        {
            suffix += "Array" ;
            c = c.getComponentType();
        }
        String name = c.getName();
        return name.substring( name.lastIndexOf( '.' ) + 1 ) + suffix ;
    }

    /**
     * name, then "_" and the humanized name of each parameter, then "_" and the humanized
     * plusParam. A null or void plusParam adds nothing, so a void method's helpers clash with the
     * helpers of another method that take the same parameters.
     */
    public static String getMethodFQN( String name, Class[] params, Class plusParam )
    {
        String fqn = name ;
        if( params != null )
        {
            for( int i = 0; i < params.length; i++ )
                fqn += "_" + getHumanizedName( params[i] );
        }
        if( plusParam != null && !plusParam.equals( void.class ) )
            fqn += "_" + getHumanizedName( plusParam );
        return fqn;
    }
}

package de.fendator.tools.codegeneration;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The type to mock, loaded as a class, and the package the mock goes to. In update mode the
 * named type is an existing mock, and the mocked type is the one it extends or implements.
 */
public class MockDescriptor
{
    /**
     * The mocked type's simple name; the mock is "Mock" + name.
     */
    public String name;
    private Class type;
    private String targetPackageName;

    public MockDescriptor( String typeName ) throws ClassNotFoundException
    {
        this( typeName, null, false );
    }

    /**
     * classpath entries are folders or jars; null loads with the default class loader.
     */
    public MockDescriptor( String typeName, String[] classpath, boolean update ) throws ClassNotFoundException
    {
        Class loaded;
        if( classpath == null )
            loaded = Class.forName( typeName );
        else
        {
            URL[] urls = new URL[ classpath.length ];
            try
            {
                for( int i = 0; i < classpath.length; i++ )
                    urls[i] = new File( classpath[i] ).toURI().toURL();
            }
            catch( java.net.MalformedURLException e )
            {
                throw new ClassNotFoundException( typeName, e );
            }
            loaded = Class.forName( typeName, false, new URLClassLoader( urls, MockDescriptor.class.getClassLoader() ) );
        }
        type = loaded;
        if( update )
        {
            type = loaded.getSuperclass();
            if( type == null || type.equals( Object.class ) )
                type = loaded.getInterfaces()[0];
        }
        targetPackageName = packageOf( loaded.getName() );
        String fqn = type.getName();
        name = fqn.substring( Math.max( fqn.lastIndexOf( '.' ), fqn.lastIndexOf( '$' ) ) + 1 );
    }

    private static String packageOf( String className )
    {
        int dot = className.lastIndexOf( '.' );
        return dot < 0 ? "" : className.substring( 0, dot );
    }

    public String getSourceFQN()
    {
        return type.getName();
    }

    public String getSourcePackageName()
    {
        return packageOf( type.getName() );
    }

    public String getTargetPackageName()
    {
        return targetPackageName;
    }

    public void setTargetPackageName( String targetPackageName )
    {
        this.targetPackageName = targetPackageName;
    }

    public String getTargetFullName()
    {
        if( targetPackageName.length() == 0 )
            return "Mock" + name;
        return targetPackageName + ".Mock" + name;
    }

    public boolean isInterface()
    {
        return type.isInterface();
    }

    /**
     * The declared constructors of the mock's superclass, which is Object for an interface.
     */
    public List getCtors()
    {
        Constructor[] ctors = ( type.isInterface() ? Object.class : type ).getDeclaredConstructors();
        Map sorted = new TreeMap();
        for( int i = 0; i < ctors.length; i++ )
            sorted.put( ctors[i].toString(), ctors[i] );
        return new ArrayList( sorted.values() );
    }

    /**
     * Every method the type declares or inherits, but those of Object and bridge or synthetic
     * ones, once per name and parameter types: the most derived one, so classes come before the
     * interfaces they implement. Ordered by name, then parameter types.
     */
    public List getMethods()
    {
        Map methods = new TreeMap();
        List interfaces = new ArrayList();
        for( Class c = type; c != null && !c.equals( Object.class ); c = c.getSuperclass() )
        {
            addMethods( methods, c );
            interfaces.addAll( Arrays.asList( c.getInterfaces() ) );
        }
        for( int i = 0; i < interfaces.size(); i++ )
        {
            Class c = (Class)interfaces.get( i );
            addMethods( methods, c );
            interfaces.addAll( Arrays.asList( c.getInterfaces() ) );
        }
        return new ArrayList( methods.values() );
    }

    private static void addMethods( Map methods, Class c )
    {
        Method[] declared = c.getDeclaredMethods();
        for( int i = 0; i < declared.length; i++ )
        {
            if( declared[i].isBridge() || declared[i].isSynthetic() )
                continue;
            String key = declared[i].getName() + " ";
            Class[] params = declared[i].getParameterTypes();
            for( int j = 0; j < params.length; j++ )
                key += params[j].getName() + ",";
            if( !methods.containsKey( key ) )
                methods.put( key, declared[i] );
        }
    }

    /**
     * Built from the type name and the method and constructor signatures only, so it stays the
     * same from run to run while the type is unchanged.
     */
    public int hashCode()
    {
        List members = getMethods();
        members.addAll( getCtors() );
        int hash = type.getName().hashCode();
        for( Iterator i = members.iterator(); i.hasNext(); )
            hash = 31 * hash + i.next().toString().hashCode();
        return hash;
    }
}

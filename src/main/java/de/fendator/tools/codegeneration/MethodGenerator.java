/*
 * Generates Java source text for a mock class from reflection data, building every piece by string
 * concatenation. Before any generation, the static addSignatures is run for each method to count
 * the helper-method keys in one shared map. A MethodGenerator per method then uses that map to
 * pick helper names, and emits the overriding method body plus expect, accept, set-dummy and
 * delegate configuration helpers whose bodies call MockCore. The static getCtors and
 * getPreMockCtors emit mock constructors and expectCtor/expectAnyCtor factories from a
 * MockDescriptor's constructor list. The emitted code refers to an id field and to
 * getClassObjectMethodSignature and __id members, so it compiles only inside a generated class
 * that declares them.
 */
package de.fendator.tools.codegeneration;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;

public class MethodGenerator
{
    /**
     * The reflected method whose override and configuration helpers this instance emits; every
     * instance-level builder reads it.
     */
    private Method method;
    /**
     * Counts keyed by NameUtils.getMethodFQN strings, filled by addSignatures across the mocked
     * type's methods. uniqueMethodName only reads it, so it must be complete before any source is
     * generated.
     */
    private Map usedSignatures;
    /**
     * True when the generated override may call super, which needs a concrete superclass
     * implementation to exist. It is false for interface-based mocks and for abstract methods.
     */
    private boolean delegatable;


    public MethodGenerator(Method method, Map usedSignatures, boolean interfaceBased)
    {
        this.method = method;
        this.usedSignatures = usedSignatures;
        this.delegatable = !interfaceBased && !isAbstract( method );
    }

    /**
     * Returns the override followed by its helpers, or an empty string for a method that
     * isGotToBeMocked rejects, so a caller can concatenate the results for every method without
     * filtering first.
     */
    public String getMethodMockMethods() throws InstantiationException, IllegalAccessException
    {
        if( !isGotToBeMocked( method ) )
            return "" ;
        return getMockedMethodBody() + "\n" + getMethodConfigurationMethods() ;
    }

    /**
     * Concatenates the helpers in a fixed order, one per line. A helper that yields an empty
     * string for this method, such as a multi-dummy variant when there are no parameters, just
     * leaves a blank line. The delegate helper appears only when the override contains the
     * delegation branch.
     */
    public String getMethodConfigurationMethods()
    {
        if( !isGotToBeMocked( method ) )
            return "" ;
        return getExpectMethodSource() + "\n" +
                getExpectThrowMethodSource() + "\n" +
                getAcceptMethodSource() + "\n" +
                getAcceptThrowMethodSource() + "\n" +
                getSetDummyMethodSource() + "\n" +
                getSetDummyThrowMethodSource() + "\n" +
                getSetMultipleDummyThrowMethodSource() + "\n" +
                getSetMultipleDummyMethodSource() + "\n" +
                getAcceptDummyMethodSource() + "\n" +
                getAcceptDummyThrowMethodSource() + "\n" +
                ( delegatable ? getDelegateMethodSource() : "" ) + "\n\n" ;
    }

    /**
     * Abstract is tested first, so an abstract method is mocked whatever its other bits. Otherwise
     * only a public method that is not final, native, private, protected or static qualifies, and
     * package-private methods fall through to false. Example: public final returns false at the
     * FINAL test.
     */
    private static boolean isGotToBeMocked( Method method )
    {
        int modifiers = method.getModifiers();
        if( ( modifiers & Modifier.ABSTRACT ) != 0 ) return true ;
        if( ( modifiers & Modifier.FINAL ) != 0 ) return false ;
        if( ( modifiers & Modifier.NATIVE ) != 0 ) return false ;
        if( ( modifiers & Modifier.PRIVATE ) != 0 ) return false ;
        if( ( modifiers & Modifier.PROTECTED ) != 0 ) return false ;
        if( ( modifiers & Modifier.STATIC ) != 0 ) return false ;
        if( ( modifiers & Modifier.PUBLIC ) != 0 ) return true ;
        return false ;
    }

    private static boolean isAbstract( Method method )
    {
        int modifiers = method.getModifiers();
        return ( modifiers & Modifier.ABSTRACT ) != 0 ;
    }

    /**
     * The emitted body records entry through MockCore.enteredMethodBody and may delegate to super.
     * It then boxes the arguments into a list and asks MockCore.getReturnValue for the prepared
     * result. Finally it rethrows that result if it is a throwable, or returns it.
     */
    private String getMockedMethodBody()
    {
        String methodName = method.getName();
        Class returnType = method.getReturnType();
        boolean isVoid = returnType.equals( void.class );
        String methodSource = "" +
                "    public " + getParameterSpecification( returnType ) + " " + methodName + "(" + getParametersSpecification() + ")" + getThrowsSpecification( method.getExceptionTypes() ) + "\n" +
                "    {\n" +
                "        id = MockCore.enteredMethodBody(id);\n" +
                "        Object returnValue = null;\n" ;
        // At run time MockCore.isDelegate decides whether this call goes to the real superclass
        // method. A void method returns right after the super call; a non-void one returns the
        // super call's result.
        if( delegatable )
        {
            methodSource +=
                    "        if( MockCore.isDelegate(" + getClassObjectMethodSignatureSrc( method ) + ") )\n" +
                    "        {\n" ;
            methodSource += "            " + ( isVoid ? "" : "return " ) ;
            methodSource += "            super." + methodName + "(" + getParametersForDelegation() + ");\n" ;
            methodSource += "            " + ( isVoid ? "return;\n" : "\n" );
            methodSource += "        }\n" ;


        }

        methodSource +=
                "        " + getParametersListSrc() + "\n" +
                "        returnValue = MockCore.getReturnValue( " ;
        methodSource += getClassObjectMethodSignatureSrc( method ) + ",params," ;
        // The option argument differs only by whether the method is void; everything else in the
        // getReturnValue call is the same.
        methodSource += ( isVoid ? "MockCore.OPT_UNEXPECTED_VOID_OKAY" : "MockCore.OPT_DEFAULT" );
        methodSource +=
                ");\n" ;
        // Order matters here: the declared exception types are tested first, then RuntimeException
        // and Error. Only a value that matches none of them reaches the return clause.
        methodSource += getExceptionHandling();
        methodSource += getDefaultExceptionHandling() ;
        methodSource += getReturnClause( methodName, returnType );
        methodSource += "}" ;
        return methodSource;
    }

    /**
     * Emitted for every method regardless of its throws clause, because unchecked exceptions and
     * errors may be thrown without being declared.
     */
    private String getDefaultExceptionHandling()
    {
        return "" +
                "    if( returnValue instanceof RuntimeException )\n" +
                "    {\n" +
                "        throw (RuntimeException)returnValue;\n" +
                "    }\n" +
                "    if( returnValue instanceof Error )\n" +
                "    {\n" +
                "        throw (Error)returnValue;\n" +
                "    }\n" ;
    }


    /**
     * Emits nothing for void. For a primitive, null means nothing was prepared, so an exception
     * from MockCore.makeException is thrown instead of unboxing null. For example, an int method
     * returns ((Integer)returnValue).intValue(). Reference types get a plain cast.
     */
    private String getReturnClause( String methodName, Class returnType )
    {
        String ret = "" ;
        if( !getParameterSpecification( returnType ).equals( "void" ) )
        {
            if( returnType.isPrimitive() )
            {
                ret += "    if( returnValue == null ) throw MockCore.makeException(\"" + methodName + ": called but not prepared\");\n" ;
                ret += "    return " + unwrap( returnType, "returnValue" ) + ";\n" ;
            }
            else
            {
                ret += "    return (" + getParameterSpecification( returnType ) + ")returnValue;\n" ;
            }
        }
        return ret;
    }

    /**
     * Example: {IOException, SQLException} becomes " throws java.io.IOException,
     * java.sql.SQLException". An empty array gives "", so the result can always be appended after
     * the closing parenthesis.
     */
    private static String getThrowsSpecification( Class[] exceptionTypes )
    {
        String exceptions = "" ;
        for( int i = 0; i < exceptionTypes.length; i++ )
        {
            if( exceptions.length() == 0 ) exceptions += " throws " ;
            exceptions += exceptionTypes[i].getName() ;
            if( i < exceptionTypes.length - 1 ) exceptions += ", " ;
        }
        return exceptions;
    }

    /**
     * Writes one instanceof test and throw per declared exception, in declaration order. The cast
     * lets a checked exception compile because the override declares the same throws clause.
     */
    private String getExceptionHandling()
    {
        String exceptions = "" ;
        Class[] exceptionTypes = method.getExceptionTypes();
        for( int i = 0; i < exceptionTypes.length; i++ )
        {
            exceptions += "" +
                    "    if( returnValue instanceof " + exceptionTypes[i].getName() + " )\n" +
                    "    {\n" +
                    "        throw (" + exceptionTypes[i].getName() + ")returnValue;\n" +
                    "    }\n" ;
        }
        return exceptions;
    }

    /**
     * Example: parameters (int, String[]) become "int p0_…, java.lang.String[] p1_…". The names
     * come from paramName, the same source every other builder uses, so declarations and uses
     * agree.
     */
    private String getParametersSpecification()
    {
        String params = "" ;
        Class[] paramTypes = method.getParameterTypes();
        for( int i = 0; i < paramTypes.length; i++ )
        {
            params += getParameterSpecification( paramTypes[i] ) + " " + paramName( paramTypes[i], i ) ;
            if( i < paramTypes.length - 1 )
                params += ", " ;
        }
        return params;
    }

    /**
     * Produces only the names, in order, to pass straight to the superclass method.
     */
    private String getParametersForDelegation()
    {
        String params = "" ;
        Class[] paramTypes = method.getParameterTypes();
        for( int i = 0; i < paramTypes.length; i++ )
        {
            params += paramName( paramTypes[i], i ) ;
            if( i < paramTypes.length - 1 )
                params += ", " ;
        }
        return params;
    }


    /**
     * Keeps the same names but declares every parameter as Object, so the accept helpers accept
     * arguments of any type.
     */
    private String getObjectsSpecification()
    {
        String params = "" ;
        Class[] paramTypes = method.getParameterTypes();
        for( int i = 0; i < paramTypes.length; i++ )
        {
            params += "Object " + paramName( paramTypes[i], i ) ;
            if( i < paramTypes.length - 1 )
                params += ", " ;
        }
        return params;
    }

    private String getParametersListSrc()
    {
        return getParametersListSrc( method.getParameterTypes() );
    }


    /**
     * Accepts null: getCtorSrc passes null for the synthetic no-arg constructor, and then only the
     * list declaration is emitted. Primitive arguments are boxed through wrap because the list
     * holds objects. The first line is unindented because callers prefix it.
     */
    private static String getParametersListSrc( Class[] paramTypes )
    {
        String params = "java.util.List params = new java.util.ArrayList();\n" ;
        if( paramTypes != null )
        {
            for( int i = 0; i < paramTypes.length; i++ )
            {
                params += "        params.add(" ;
                if( paramTypes[i].isPrimitive() )
                {
                    params += wrap( paramTypes[i], paramName( paramTypes[i], i ) ) ;
                }
                else
                {
                    params += paramName( paramTypes[i], i ) ;
                }
                params += ");\n" ;
            }
            return params;
        }
        return params;
    }

    /**
     * No boxing is needed because every parameter produced by getObjectsSpecification is already
     * declared as Object.
     */
    private String getObjectsListSrc()
    {
        String params = "java.util.List params = new java.util.ArrayList();\n" ;
        Class[] paramTypes = method.getParameterTypes();
        for( int i = 0; i < paramTypes.length; i++ )
        {
            params += "params.add(" ;
            params += paramName( paramTypes[i], i ) ;
            params += ");\n" ;
        }
        return params ;
    }


    /**
     * The index prefix keeps names distinct when two parameters share a type, for example p0_X and
     * p1_X.
     */
    private static String paramName( Class cls, int n )
    {
        return "p" + n + "_" + NameUtils.getHumanizedName( cls );
    }

    /**
     * Unwraps array layers: int[][] appends "[]" twice, leaving cls as int, and gives "int[][]".
     * Replacing '$' turns a nested class name Outer$Inner into the source form Outer.Inner.
     */
    private static String getParameterSpecification( Class cls )
    {
        String brackets = "";
        while( cls.isArray() )
        {
            brackets += "[]";
            cls = cls.getComponentType();
        }
        brackets = cls.getName() + brackets;
        return brackets.replace( '$', '.' );
    }

    /**
     * Builds an Object.class entry per parameter. The accept-helper keys are computed from this
     * array both when counting and when naming, so the two keys match.
     */
    private static Class[] getObjects( Method method )
    {
        Class[] objectTypes = new Class[ method.getParameterTypes().length ];
        for( int i = 0; i < objectTypes.length; i++ )
        {
            objectTypes[i] = Object.class ;
        }
        return objectTypes;
    }

    /**
     * Produces a source expression that casts to the wrapper type and calls its xxxValue method;
     * for a non-primitive the expression comes back unchanged.
     */
    private String unwrap( Class cls, String value )
    {
        if( cls.getName().equals( "byte" ) ) return "((Byte)" + value + ").byteValue()" ;
        if( cls.getName().equals( "char" ) ) return "((Character)" + value + ").charValue()" ;
        if( cls.getName().equals( "short" ) ) return "((Short)" + value + ").shortValue()" ;
        if( cls.getName().equals( "int" ) ) return "((Integer)" + value + ").intValue()" ;
        if( cls.getName().equals( "long" ) ) return "((Long)" + value + ").longValue()" ;
        if( cls.getName().equals( "boolean" ) ) return "((Boolean)" + value + ").booleanValue()" ;
        if( cls.getName().equals( "float" ) ) return "((Float)" + value + ").floatValue()" ;
        if( cls.getName().equals( "double" ) ) return "((Double)" + value + ").doubleValue()" ;
        return value;
    }

    /**
     * Produces new Wrapper(value) for primitives. Any other class, including Throwable, returns
     * the value unchanged, which lets callers wrap without checking the type first.
     */
    private static String wrap( Class cls, String value )
    {
        String newExpr = "new " ;
        if( cls.getName().equals( "byte" ) ) newExpr += "Byte" ;
        else if( cls.getName().equals( "char" ) ) newExpr += "Character" ;
        else if( cls.getName().equals( "short" ) ) newExpr += "Short" ;
        else if( cls.getName().equals( "int" ) ) newExpr += "Integer" ;
        else if( cls.getName().equals( "long" ) ) newExpr += "Long" ;
        else if( cls.getName().equals( "boolean" ) ) newExpr += "Boolean" ;
        else if( cls.getName().equals( "float" ) ) newExpr += "Float" ;
        else if( cls.getName().equals( "double" ) ) newExpr += "Double" ;
        else return value;
        return newExpr + "(" + value + ")" ;
    }

    /**
     * Emits expect<Name>(args…, ReturnType valueToReturn), which registers an expected call with
     * exact arguments; valueToReturn is dropped for void. The name uses the real parameters plus
     * the return type, the same key addSignatures counted.
     */
    private String getExpectMethodSource()
    {
        String name = uniqueMethodName( "expect", method.getName(), "", method.getParameterTypes(), method.getReturnType() );
        String ret = "public void " + name + "(" ;
        boolean isVoid = getParameterSpecification( method.getReturnType() ).equals( "void" );
        String params = getParametersSpecification() ;
        if( !isVoid )
        {
            if( params.length() != 0 ) params += ", " ;
            params += getParameterSpecification( method.getReturnType() ) + " valueToReturn" ;
        }
        ret += params ;
        ret += ")\n" ;
        ret += "" +
                "{\n" +
                "    " + getParametersListSrc() + "\n" +
                "    MockCore.addExpectedMethodCall( " ;
        ret += getClassObjectMethodSignatureSrc( method );
        ret += ",params" +
                ( isVoid ? "" : ", " + wrap( method.getReturnType(), "valueToReturn" )) +
                " );\n" +
                "}" ;
        return ret;
    }

    /**
     * Throwable counterpart of the expect helper. getComma adds the separator only when there are
     * arguments, so a no-arg method yields (java.lang.Throwable toThrow).
     */
    private String getExpectThrowMethodSource()
    {
        String name = uniqueMethodName( "expect", method.getName(), "",
                        method.getParameterTypes(), Throwable.class );
        String ret = "public void " + name + "(" ;
        ret += getParametersSpecification() ;
        ret += getComma() ;
        ret += "java.lang.Throwable toThrow" ;
        ret += ")\n" ;
        ret += "" +
                "{\n" +
                "    " + getParametersListSrc() + "\n" +
                "    MockCore.addExpectedMethodCall( " ;
        ret += getClassObjectMethodSignatureSrc( method );
        ret += ",params,toThrow" +
                " );\n" +
                "}" ;
        return ret;
    }

    /**
     * Accept variant of the expect helper: parameters are typed Object and are added to the list
     * without boxing.
     */
    private String getAcceptMethodSource()
    {
        String name = uniqueMethodName( "accept", method.getName(), "", getObjects( method ), method.getReturnType() );
        String ret = "public void " + name + "(" ;
        boolean isVoid = getParameterSpecification( method.getReturnType() ).equals( "void" );
        String params = getObjectsSpecification() ;
        if( !isVoid )
        {
            if( params.length() != 0 ) params += ", " ;
            params += getParameterSpecification( method.getReturnType() ) + " valueToReturn" ;
        }
        ret += params ;
        ret += ")\n" ;
        ret += "" +
                "{\n" +
                "    " + getObjectsListSrc() + "\n" +
                "    MockCore.addExpectedMethodCall( " ;
        ret += getClassObjectMethodSignatureSrc( method );
        ret += ",params" +
                ( isVoid ? "" : ", " + wrap( method.getReturnType(), "valueToReturn" ) ) +
                " );\n" +
                "}" ;
        return ret;
    }

    private String getAcceptThrowMethodSource()
    {
        String name = uniqueMethodName( "accept", method.getName(), "", getObjects( method ),
                        Throwable.class );
        String ret = "public void " + name + "(" ;
        ret += getObjectsSpecification() ;
        ret += getComma() ;
        ret += "java.lang.Throwable toThrow" ;
        ret += ")\n" ;
        ret += "" +
                "{\n" +
                "    " + getObjectsListSrc() + "\n" +
                "    MockCore.addExpectedMethodCall( " ;
        ret += getClassObjectMethodSignatureSrc( method );
        ret += ",params,toThrow" +
                " );\n" +
                "}" ;
        return ret;
    }

    /**
     * Emits set<Name>Dummy(ReturnType toReturn), which passes null instead of an argument list to
     * MockCore.setDummy. For a void method it takes no parameter and passes null as the value.
     */
    private String getSetDummyMethodSource()
    {
        String name = uniqueMethodName( "set", method.getName(), "Dummy", null, method.getReturnType() );
        String ret = "public void " + name + "(" ;
        boolean retIsVoid = method.getReturnType().equals( void.class );
        if( !retIsVoid )
            ret += getParameterSpecification( method.getReturnType() ) + " toReturn" ;
        ret += ")\n" ;
        ret += "" +
                "{\n" +
                "  MockCore.setDummy(" ;
        ret += getClassObjectMethodSignatureSrc( method );
        ret += ",null," +
               ( retIsVoid ? "null" : wrap( method.getReturnType(), "toReturn" ) ) +
                ");\n" +
                "}" ;
        return ret;
    }

    /**
     * Emits a no-arg delegate<Name>() that calls MockCore.setDelegate; the override's isDelegate
     * branch is where this takes effect.
     */
    private String getDelegateMethodSource()
    {
        String name = uniqueMethodName( "delegate", method.getName(), "", null, null );
        String ret = "public void " + name + "(" ;
        ret += ")\n" ;
        ret += "" +
                "{\n" +
                "    MockCore.setDelegate(" ;
        ret += getClassObjectMethodSignatureSrc( method );
        ret += ");\n" +
                "}" ;
        return ret;
    }


    /**
     * Throwable counterpart of set<Name>Dummy, also passing null instead of an argument list.
     */
    private String getSetDummyThrowMethodSource()
    {
        String name = uniqueMethodName( "set", method.getName(), "Dummy", null,
                        Throwable.class );
        String ret = "public void " + name + "(" ;
        ret += "java.lang.Throwable toThrow" ;
        ret += ")\n" ;
        ret += "" +
                "{\n" +
                "    MockCore.setDummy(" ;
        ret += getClassObjectMethodSignatureSrc( method );
        ret += ",null,toThrow);\n" +
                "}" ;
        return ret;
    }

    /**
     * Skipped for void or no-argument methods; otherwise it registers a dummy value tied to an
     * exact argument list.
     */
    private String getSetMultipleDummyMethodSource()
    {
        if( method.getReturnType().getName().equals( "void" ) ) return "" ;
        if( method.getParameterTypes().length == 0 ) return "" ;
        String name = uniqueMethodName( "set", method.getName(), "Dummy", method.getParameterTypes(), method.getReturnType() );
        String ret = "public void " + name + "(" ;
        ret += getParametersSpecification() ;
        ret += getComma() ;
        ret += getParameterSpecification( method.getReturnType() ) + " toReturn" ;
        ret += ")\n" ;
        ret += "" +
                "{\n" +
                "    " + getParametersListSrc() + "\n" +
                "    MockCore.setDummy( ";
        ret += getClassObjectMethodSignatureSrc( method );
        ret += ",params," +
                wrap( method.getReturnType(), "toReturn" ) + ");\n" +
                "}" ;
        return ret;
    }

    /**
     * Has the same skips as the multi-dummy setter, but with Object-typed arguments.
     */
    private String getAcceptDummyMethodSource()
    {
        if( method.getReturnType().getName().equals( "void" ) ) return "" ;
        if( method.getParameterTypes().length == 0 ) return "" ;
        String name = uniqueMethodName( "accept", method.getName(), "Dummy", getObjects( method ), method.getReturnType() );
        String ret = "public void " + name + "(" ;
        boolean isVoid = getParameterSpecification( method.getReturnType() ).equals( "void" );
        String params = getObjectsSpecification() ;
        if( !isVoid )
        {
            if( params.length() != 0 ) params += ", " ;
            params += getParameterSpecification( method.getReturnType() ) + " valueToReturn" ;
        }
        ret += params ;
        ret += ")\n" ;
        ret += "" +
                "{\n" +
                "    " + getObjectsListSrc() + "\n" +
                "    MockCore.setDummy( ";
        ret += getClassObjectMethodSignatureSrc( method );
        ret += ",params" +
                ( isVoid ? "" : ", " + wrap( method.getReturnType(), "valueToReturn" ) ) + " );\n" +
                "}" ;
        return ret;
    }

    /**
     * Unlike the value variant, this is emitted even without parameters, in which case the
     * generated method takes only valueToThrow. addSignatures likewise counts it unconditionally.
     */
    private String getAcceptDummyThrowMethodSource()
    {
        String name = uniqueMethodName( "accept", method.getName(), "Dummy", getObjects( method ),
                        Throwable.class );
        String ret = "public void " + name + "(" ;
        String params = getObjectsSpecification() ;
        if( params.length() != 0 ) params += ", " ;
        params += getParameterSpecification( Throwable.class ) + " valueToThrow" ;
        ret += params ;
        ret += ")\n" ;
        ret += "" +
                "{\n" +
                "    " + getObjectsListSrc() + "\n" +
                "    MockCore.setDummy(" ;
        ret += getClassObjectMethodSignatureSrc( method );
        ret += ",params," +
                wrap( Throwable.class, "valueToThrow" ) + ");\n" +
                "}" ;
        return ret;
    }

    /**
     * Every piece generated for one method passes the same literal, built by getFQNForUser from
     * the name and humanized parameter types. This is how the override and its helpers refer to
     * the same method at run time.
     */
    private static String getClassObjectMethodSignatureSrc( Method method )
    {
        return "getClassObjectMethodSignature(\"" + getFQNForUser( method.getName(), method.getParameterTypes(), null ) + "\")" ;
    }


    /**
     * Throwable counterpart of the multi-dummy setter. It needs parameters but, unlike the value
     * version, also works for void methods.
     */
    private String getSetMultipleDummyThrowMethodSource()
    {
        if( method.getParameterTypes().length == 0 ) return "" ;
        String ret = "public void " +
                uniqueMethodName( "set", method.getName(), "Dummy", method.getParameterTypes(),
                        Throwable.class ) +
                "(" ;
        ret += getParametersSpecification() ;
        ret += getComma() ;
        ret += "java.lang.Throwable toThrow" ;
        ret += ")\n" ;
        ret += "" +
                "{\n" +
                "    " + getParametersListSrc() + "\n" +
                "    MockCore.setDummy( " +
                getClassObjectMethodSignatureSrc( method ) + ",params,toThrow);\n" +
                "}" ;
        return ret;
    }


    /**
     * Upper-cases only the first character, so "size" becomes "Size". Reflected method names are
     * never empty, so substring(0, 1) is always valid here.
     */
    private static String normalizeName( String name )
    {
        return name.substring( 0, 1 ).toUpperCase() + name.substring( 1 );
    }

    private String getComma()
    {
        return method.getParameterTypes().length > 0 ? "," : "" ;
    }

    /**
     * Starts from prefix + Name + postfix, for example setFooDummy. If that key was counted more
     * than once, say by two foo overloads with the same return type, the name embeds
     * NameUtils.getMethodFQN of the mocked method instead, so the two helpers differ.
     */
    private String uniqueMethodName( String prefix, String proposedName, String postfix,
                    Class[] params,  Class plusParam )
    {
        String name = prefix + normalizeName( proposedName ) + postfix;
        String fqn = NameUtils.getMethodFQN( name, params, plusParam );
        if( signatureCount( fqn ) > 1 )
                return prefix + normalizeName(
                        NameUtils.getMethodFQN( method.getName(), method.getParameterTypes(), null ) ) + postfix;
        return name;
    }

    /**
     * Example: name foo with params {int, String} gives "foo(" + humanized int + "," + humanized
     * String + ")". A non-null plusParam is appended after a comma.
     */
    private static String getFQNForUser( String name, Class[] params, Class plusParam )
    {
        String fqn = name + "(";
        if( params != null )
        {
            for( int i = 0; i < params.length; i++ )
            {
                fqn += NameUtils.getHumanizedName( params[i] );
                if( i < params.length - 1 )
                    fqn += ",";
            }
        }
        if( plusParam != null )
            fqn += "," + NameUtils.getHumanizedName( plusParam );
        fqn += ")";
        return fqn;
    }

    /**
     * A signature that was never counted reports 0, so uniqueMethodName keeps the short name.
     */
    private int signatureCount( String signature )
    {
        Integer cnt = (Integer)usedSignatures.get( signature );
        if( cnt == null ) return 0;
        return cnt.intValue();
    }

    /**
     * Each call must use exactly the name, parameters and extra type that the matching helper
     * passes to uniqueMethodName. Otherwise collisions between overloads go undetected and
     * duplicate helper methods are generated. Methods that are not mocked add nothing.
     */
    public static void addSignatures( Map signatures, Method method )
    {
        if( !isGotToBeMocked( method ) )
            return;
        String nn = normalizeName( method.getName() );
        incrementSignatureCount( signatures, NameUtils.getMethodFQN( "expect" + nn, method.getParameterTypes(), method.getReturnType() ) );
        incrementSignatureCount( signatures, NameUtils.getMethodFQN( "expect" + nn, method.getParameterTypes(),
                Throwable.class ) );
        incrementSignatureCount( signatures, NameUtils.getMethodFQN( "accept" + nn, getObjects( method ), method.getReturnType() ) );
        incrementSignatureCount( signatures, NameUtils.getMethodFQN( "accept" + nn, getObjects( method ),
                Throwable.class ) );
        incrementSignatureCount( signatures, NameUtils.getMethodFQN( "set" + nn + "Dummy", null, method.getReturnType() ) );
        incrementSignatureCount( signatures, NameUtils.getMethodFQN( "set" + nn + "Dummy", null,
                Throwable.class ) );
        // the multi-dummy and acceptDummy helpers count only where their generators write them
        boolean hasParams = method.getParameterTypes().length > 0;
        boolean returns = !method.getReturnType().getName().equals( "void" );
        if( hasParams && returns )
            incrementSignatureCount( signatures, NameUtils.getMethodFQN( "set" + nn + "Dummy", method.getParameterTypes(), method.getReturnType() ) );
        if( hasParams )
            incrementSignatureCount( signatures, NameUtils.getMethodFQN( "set" + nn + "Dummy", method.getParameterTypes(),
                Throwable.class ) );
        if( hasParams && returns )
            incrementSignatureCount( signatures, NameUtils.getMethodFQN( "accept" + nn + "Dummy", getObjects( method ), method.getReturnType() ) );
        incrementSignatureCount( signatures, NameUtils.getMethodFQN( "accept" + nn + "Dummy", getObjects( method ),
                Throwable.class ) );
        incrementSignatureCount( signatures, NameUtils.getMethodFQN( "delegate" + nn, null, null ) );
    }

    /**
     * The first occurrence stores 1 and each repeat adds one, so a value above 1 marks a clash.
     */
    private static void incrementSignatureCount( Map signatures, String signature )
    {
        Integer cnt = (Integer)signatures.get( signature );
        if( cnt == null ) cnt = new Integer( 0 );
        signatures.put( signature, new Integer( cnt.intValue() + 1 ) );
    }

    /**
     * Emits a mock constructor for every non-private constructor and an expectCtor for every
     * public one, plus two expectAnyCtor variants. The non-private constructor with the fewest
     * parameters, the first one on ties, serves as the super target for synthetic code.
     */
    public static String getCtors( MockDescriptor md ) throws InstantiationException, IllegalAccessException
    {
        String ret = "";
        boolean thereWasDefaultCtor = false;
        Constructor lastCtor = null;
        int lastCtorParamsLength = 0;
        for( Iterator j = md.getCtors().iterator(); j.hasNext(); )
        {
            Constructor ctor = (Constructor)j.next();
            if( ( ctor.getModifiers() & Modifier.PRIVATE ) != 0 ) continue;
            if( ctor.getParameterTypes().length==0 ) thereWasDefaultCtor = true;
            Class[] params = ctor.getParameterTypes();
            ret += getCtorSrc( md, ctor, params );
            // remember the accessible constructor with the fewest parameters
            if( lastCtor == null || lastCtorParamsLength > params.length )
            {
                lastCtor = ctor;
                lastCtorParamsLength = params.length;
            }
        }
        // Without an accessible no-arg constructor, a synthetic no-arg mock constructor and a
        // matching expectCtor() are added. They call super through lastCtor with default values.
        // If every constructor is private, lastCtor is null and no super call or throws clause is
        // written.
        if( !thereWasDefaultCtor )
        {
            ret += getCtorSrc( md, lastCtor, null );
            ret += getExpectCtorSrc( md, lastCtor, new Class[0] );
        }
        // Only the throws clause of each expectCtor comes from lastCtor; its parameters are those
        // of the public constructor being visited.
        for( Iterator j = md.getCtors().iterator(); j.hasNext(); )
        {
            Constructor ctor = (Constructor)j.next();
            int modifiers = ctor.getModifiers();
            if( ( modifiers & Modifier.PUBLIC ) == 0 )
                continue;
            Class[] params = ctor.getParameterTypes();
            ret += getExpectCtorSrc( md, lastCtor, params );
        }
        ret += getAnyCtorSrc( md, lastCtor, false );
        ret += getAnyCtorSrc( md, lastCtor, true );
        return ret;
    }

    /**
     * PreMock instance counterparts of the static factories: they pass __id() and return this so
     * calls can be chained.
     */
    public static String getPreMockCtors( MockDescriptor md ) throws InstantiationException, IllegalAccessException
    {
        String ret = "";
        for( Iterator j = md.getCtors().iterator(); j.hasNext(); )
        {
            Constructor ctor = (Constructor)j.next();
            int modifiers = ctor.getModifiers();
            if( ( modifiers & Modifier.PUBLIC )== 0 )
                continue;
            Class[] params = ctor.getParameterTypes();
            ret += getPreMockExpectCtorSrc( md, params );
        }
        ret += getPreMockAnyCtorSrc( md, false );
        ret += getPreMockAnyCtorSrc( md, true );
        return ret;
    }

    /**
     * The mock constructor first calls super, then passes the boxed arguments to
     * MockCore.generateId. It rethrows a returned throwable or adopts the returned string as id.
     * Its class name is "Mock" plus md.name.
     */
    private static String getCtorSrc( MockDescriptor md, Constructor ctor, Class[] params )
    {
        String ret =
                "    public Mock" + md.name + "(" ;
        if( params != null ) for( int i = 0; i < params.length; i++ )
        {
            ret += getParameterSpecification( params[i] ) + " " + paramName( params[i], i ) ;
            if( i < params.length - 1 )
                ret += ", " ;
        }
        ret += ")" ;
        if( ctor != null )
            ret += getThrowsSpecification( ctor.getExceptionTypes() );
        ret += "\n" ;
        ret += "" +
                "    {\n" ;
        // The super call is emitted before anything else because Java requires an explicit
        // super(...) to be the first statement in a constructor.
        if( ctor != null ) ret = getSuperCtorCallSrc(ret, ctor, params);
        ret += "        " + getParametersListSrc( params );
        ret += "        Object idex = MockCore.generateId(\"" + md.getTargetFullName() + "\",params);\n" +
                "        if( idex instanceof Throwable )\n" +
                "        {\n";
        // A throwable result is rethrown as a declared type or a RuntimeException when possible;
        // any other throwable is rewrapped as a RuntimeException carrying only its message.
        Class[] exceptionTypes = null;
        if( ctor != null )
        {
            exceptionTypes = ctor.getExceptionTypes() ;
            for( int i = 0; exceptionTypes != null && i < exceptionTypes.length; i++ )
                ret += "        if( idex instanceof " + exceptionTypes[i].getName() + " ) throw (" + exceptionTypes[i].getName() + ")idex;\n" ;
            ret += "        if( idex instanceof RuntimeException ) throw (RuntimeException)idex;\n" +
                "        throw new RuntimeException(((Throwable)idex).getMessage());\n" ;
        }
        // If id already holds a value, the generated constructor insists that generateId returned
        // that same id. On a mismatch it throws instead of silently adopting a different mock
        // number.
        ret += "" +
                "        }\n" +
                "        if( id != null && !id.equals(idex) ) throw new RuntimeException(\"expected construction of mock#\"+id+\" but constructed #\"+idex);" +
                "        id = (String)idex;\n" +
                "    }\n\n" ;
        return ret;
    }

    /**
     * With actual parameters, it forwards the generated names. With null, it writes typed defaults
     * such as (int)0, (boolean)false or (java.lang.String)null; the casts select the intended
     * superclass constructor when overloads accept null.
     */
    private static String getSuperCtorCallSrc( String ret, Constructor lastCtor, Class[] actualParams)
    {
        ret += "        super(" ;
        Class[] params = lastCtor.getParameterTypes();
        for( int i = 0; i < params.length; i++ )
        {
            if( actualParams != null ) ret += paramName( actualParams[i], i );
            else
            {
                String primitive = "0";
                if( params[i].equals(boolean.class) ) primitive = "false";
                ret += "(" + getParameterSpecification( params[i] ) + ")" + ( params[i].isPrimitive() ? primitive : "null" );
            }
            if( i < params.length -1 )
                ret += ", " ;
        }
        ret += ");\n" ;
        return ret;
    }

    /**
     * Static factory that registers an expected construction with exact arguments via
     * MockCore.addExpectedCtor, passing null as the first argument, and wraps the returned id in a
     * new PreMock.
     */
    private static String getExpectCtorSrc( MockDescriptor md, Constructor superCtor, Class[] params )
    {
        String preMockName = md.getTargetFullName() + ".PreMock" ;

        String ret =
                "    public static " + preMockName + " expectCtor(" ;
        for( int i = 0; i < params.length; i++ )
        {
            ret += getParameterSpecification( params[i] ) + " " + paramName( params[i], i ) ;
            if( i < params.length - 1 )
                ret += ", " ;
        }
        ret += ")\n" ;
        if( superCtor != null )
            ret+= getThrowsSpecification( superCtor.getExceptionTypes() );
        ret += "" +
                "    {\n" +
                "        " + getParametersListSrc( params ) +
                "        String id = MockCore.addExpectedCtor(null,\"" + md.getTargetFullName() + "\",params);\n" +
                "        return new " + preMockName + "(id);\n" +
                "    }\n\n" ;
        return ret;
    }

    /**
     * Static factory for a construction with any arguments. The Throwable variant passes th along,
     * and the other passes null in its place.
     */
    private static String getAnyCtorSrc( MockDescriptor md, Constructor superCtor, boolean throwable )
    {
        String preMockName = md.getTargetFullName() + ".PreMock" ;
        String ret = "    public static " + preMockName + " expectAnyCtor(" ;
        if( throwable )
            ret += "Throwable th" ;
        ret += ")\n" ;
        if( superCtor != null )
            ret+= getThrowsSpecification( superCtor.getExceptionTypes() );
        ret += "" +
                "    {\n" +
                "        String id = MockCore.addExpectedAnyCtor(null,\"" + md.getTargetFullName() + "\"," ;
        if( throwable )
            ret += "th);\n" ;
        else
            ret += "null);\n" ;
        ret += "        return new " + preMockName + "(id);\n" +
               "    }\n\n" ;
        return ret;
    }

    /**
     * Instance version on PreMock: it passes __id() as the first argument and replaces id with the
     * result.
     */
    private static String getPreMockAnyCtorSrc( MockDescriptor md, boolean throwable )
    {
        String preMockName = md.getTargetFullName() + ".PreMock" ;
        String ret = "    public " + preMockName + " expectAnyCtor(" ;
        if( throwable )
            ret += "Throwable th" ;
        ret += ")\n" ;
        ret += "" +
                "    {\n" +
                "        id = MockCore.addExpectedAnyCtor(" + "__id()" + ",\"" + md.getTargetFullName() + "\"," ;
        if( throwable )
            ret += "th);\n" ;
        else
            ret += "null);\n" ;
        ret += "        return this;\n" +
               "    }\n\n" ;
        return ret;
    }

    /**
     * Instance version of expectCtor on PreMock. It records exact arguments under __id() and
     * stores the returned id.
     */
    private static String getPreMockExpectCtorSrc( MockDescriptor md, Class[] params )
    {
        String preMockName = md.getTargetFullName() + ".PreMock" ;

        String ret =
                "    public " + preMockName + " expectCtor(" ;
        for( int i = 0; i < params.length; i++ )
        {
            ret += getParameterSpecification( params[i] ) + " " + paramName( params[i], i ) ;
            if( i < params.length - 1 )
                ret += ", " ;
        }
        ret += ")\n" ;
        ret += "" +
                "    {\n" +
                "        " + getParametersListSrc( params ) +
                "        id = MockCore.addExpectedCtor(" + "__id()" + ",\"" + md.getTargetFullName() + "\",params);\n" +
                "        return this;\n" +
                "    }\n\n" ;
        return ret;
    }
}

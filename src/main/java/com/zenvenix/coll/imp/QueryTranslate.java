package com.zenvenix.coll.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Field;
import com.zenvenix.coll.InvalidQueryStringException;
import com.zenvenix.imp.ClassField;
import com.zenvenix.jcpp.PeerReturnValue;

public class QueryTranslate implements QueryConstants {
    protected boolean isPath;
    protected boolean allowFreeVariables;
    protected String input;
    protected StringBuffer output = new StringBuffer();
    protected String elementClassName;
    protected QueryScan scan;
    protected int dbId;
    
    // Intermediate results from parsePath, available to object consuming
    // the results from parsePath.
    protected String lastParsePathClassName;
    protected String lastParsePathCppPath;
    
    // Class in which findField last found the requested field.
    protected String lastFindFieldClassName;
    
    // These buffers are re-used instead of creating StringBuffers
    // on-the-fly.
    protected StringBuffer classNameBuffer = new StringBuffer();
    protected StringBuffer cppPathBuffer = new StringBuffer();
    
    public QueryTranslate(String initialClassName, 
                          Database db,
                          boolean allowFreeVariables) {
        this.elementClassName = initialClassName;
        // db must be a com.zenvenix.imp.Database, otherwise this cast throws.
        this.dbId = ((com.zenvenix.imp.Database)db).getDatabaseId();
        this.allowFreeVariables = allowFreeVariables;
    }

    // Returns the C++ cast used when a free variable is compared to a
    // field of the given type.
    private String castForType (int tc) {
      // Type 9 never reaches here, because doComparison compares it with strcmp. Any other type
      // code fails hard.
      switch (tc){
        case 4:
          return "(int)";
        case 5:
          return "*(os_dma_8byte_signed_int*)";
        case 12: 
        case 13: 
        case 14: 
          return "(void*)";
        default:
          throw new FatalInternalException ("castForType impossible type "+tc);
      }
    }
    
    // Converts String s to be a valid C++ class name by replacing dots with 
    // underlines.
    protected String convertClassName (String s) {
        // The buffer is shared by every call, so toString must copy the result out before the next
        // call. For example, "a.b.C" becomes "a_b_C".
        classNameBuffer.setLength(0);
        classNameBuffer.append(s);
        for (int i = 0; i < classNameBuffer.length(); i ++)
            if (classNameBuffer.charAt(i) == '.') classNameBuffer.setCharAt(i,'_');
        return classNameBuffer.toString();
    }
    
    protected void doComparison (Field f, 
                                 String className, 
                                 String operator,
                                 int operatorType,
                                 String constantString,
                                 int constantType,
                                 String strCompArg1,
                                 String strCompArg2,
                                 boolean pathFirst) {
        String fieldName = f.getName();
        byte fieldType = f.getType();
        
        // Check types of field and constant 
        if ((fieldType == 4 && constantType == 7) ||
            (fieldType == 9 && constantType == 6) ||
                 (constantType == 5)) {
            // This is OK
        } else fieldSyntaxError (className,f," does not match constant "+
                          constantString+" of type "+tokenTypeNames[constantType]);

        // Relational comparisons on reference fields are rejected.
        if ((fieldType == 12 || 
                fieldType == 13 || 
                fieldType == 14) &&
                operatorType == 2) {
            fieldSyntaxError(className, f, 
                             " is of reference type; relational comparisons are not allowed");
        }

        // Do the comparison        
        if (fieldType == 9) {
            // The operator is applied to the strcmp result against 0. For example, with "<" this
            // gives strcmp(P,C)<0, which keeps the meaning of P<C.
            output.append("strcmp(");

            // A free variable operand is cast to char *.
            if (!pathFirst && constantType == 5)
                output.append("(char *)");
            output.append(strCompArg1);
            output.append(",");
            if (pathFirst && constantType == 5)
                output.append("(char *)");
            output.append(strCompArg2);
            output.append(")");
            output.append(operator);
            output.append("0");
        } else {
          // A free variable operand is cast to the type of the field.
          if (!pathFirst && constantType == 5)
            output.append(castForType (fieldType));
            output.append(strCompArg1);
            output.append(operator);
            if (pathFirst && constantType == 5)
              output.append(castForType (fieldType));
            output.append(strCompArg2);
        }
    }
    
    // This is like syntaxError, but it generates an error message
    // related to the field.
    protected void fieldSyntaxError (String className,
                                     Field f,
                                     String explanation) {
        String fieldName = f.getName();
        syntaxError ("Field "+className+"."+fieldName+" of type "+f.getTypeName()+explanation);
    }
    
    // Find the field _fieldName_ starting with class _className_, and proceed
    // up the inheritance hierarchy until we find it. If not found, return null.
    protected Field findField(String fieldName, String className) {
        // The search stops below com.zenvenix.Persistent and java.lang.Object, so fields declared there
        // are never found.
        while (! className.equals("com.zenvenix.Persistent") &&
               ! className.equals("java.lang.Object")) {
            ClassInfo ci = ClassInfo.get (className);
            Field[] fields = ci.getFields();
            for (int i = 0; i < fields.length; i++)
                if (fieldName.equals (fields[i].getName())) {
                    lastFindFieldClassName = className;
                    return fields[i];
                }
            Class cd = null;
            try {
              cd = ci.getClassDescriptor();
            }catch(java.lang.ClassNotFoundException ex){
              throw new FatalInternalException(ex.getMessage());
            }
            className = cd.getSuperclass().getName();
       }
       return null;    
    }
    
    public String getCppElementType() {
        // For example, an element class "a.B" gives "a_B*".
        return convertClassName(elementClassName)+"*";
    }
    
    private native static void osQtInstallTypeInDb (PeerReturnValue pure, 
                                                    int dbId, int tc);
    
    private native static void osQtRegisterIndexFunction 
         (PeerReturnValue pure,
          String className, 
          String fieldName, 
	  String refClassName,
          int dbId, 
	  boolean fieldIsString);
    
    protected Field parsePath(String start) {
        String lastName = start;
        String lastClassName = elementClassName;
        boolean atStart = true;
        Field field;
        String class_of_field;
        cppPathBuffer.setLength(0);
        for (;;) {
            field = findField (lastName, lastClassName);
            // Take the declaring class now, since any later findField call overwrites
            // lastFindFieldClassName. It can be a superclass of lastClassName, and the index
            // function is registered against it.
            class_of_field = lastFindFieldClassName;
            if (field == null) {
                // Returning before scan.next() leaves the first identifier as the current token,
                // so a caller can still read it as a free variable. Only the first name may be
                // absent; later names are errors.
                if (atStart) return null;
                else syntaxError(lastName+" is not a persistent instance variable of class "+lastClassName);
            }
            // From here on, parsePath leaves the token that follows the path as the current token,
            // and callers read the operator or end of input from it.
            scan.next();
            // Token type 10 is the dot continuing the path.
            boolean lastField = (scan.getTokenType() != 10);
            byte fieldType = field.getType();
            
            // Is field type appropriate?
            if (lastField) {
                // Only the last field may be a scalar or string. Every field before it must be
                // type 12, because the path continues with "->" and its class name is read from
                // the field.
                if (fieldType != 4 &&
                    fieldType != 9 &&
                    fieldType != 5 &&
		    fieldType != 12 &&
		    fieldType != 13 &&
		    fieldType != 14)
                    fieldSyntaxError (lastClassName,field," cannot be queried on; must be int, String, Long, or a reference type");
            } else {    // Not last field in path
                if (fieldType != 12)
                    syntaxError(lastName+" is not a class-type field");
            }
            
            // Is field indexable?
            if (isPath && (!field.isIndexable())) {
                fieldSyntaxError (lastClassName,field," is not indexable");
            }
            
            // Strings and references are read through an index
            // function, which isComplex indicates.
            boolean isComplex = fieldType == 9 || 
                fieldType == 12 || 
                fieldType == 13 || 
                fieldType == 14;
            
            // Declare the type of this class to the database.
            registerClass (lastClassName);
            
            // If necessary, register an index function for the path. 
            if (isComplex) registerIndexFunction (class_of_field, field);
            
            // Append the field name and argument.
            cppPathBuffer.append(lastName);
	    // indexer
            if (isComplex) cppPathBuffer.append ("()");
            
            // For example, "owner.name", where owner is type 12 and name is type 9, becomes
            // "owner()->name()".
            if (! lastField) cppPathBuffer.append("->");
            
            if (lastField) {
                lastParsePathClassName = lastClassName;
                lastParsePathCppPath = cppPathBuffer.toString();
                return field;
            }
            scan.next();
            if (scan.getTokenType() != 5)
                syntaxError(scan.getToken()+" follows a dot inside a path; an identifier was expected");
            lastName = scan.getToken();
            // The field is type 12 here, since a non-final field of any other type was rejected
            // above.
            lastClassName = ((ClassField)field).getClassName();
            atStart = false;
        }
    }
    
    // Install the type of this class into the database.
    private void registerClass (String className) {
        PeerReturnValue pure = PeerReturnValue.getPeerReturnValue ();
        synchronized (pure.om) {
            // The class type code is turned into a default type code, which is what gets installed
            // in the database.
            int classAFTypeCode = pure.om.schemaManager.getClassAFTypeCode (className);
            int avTypeCode = pure.om.schemaManager.getDefaultAVTypeCode(classAFTypeCode);
            osQtInstallTypeInDb (pure, dbId, avTypeCode);
            pure.getVoid();
        }
    }

    // Register an index function for the field _f_ in the path
    // coming from the class _className_ (which is f's class).
    protected void registerIndexFunction (String className, Field f) {
        PeerReturnValue pure = PeerReturnValue.getPeerReturnValue ();
        synchronized (pure.om) {
            String refClassName = null;
            if (f.getType() == Field.ClassType) {
              refClassName = ((ClassField)f).getClassName();
              // java.lang.Object references are passed without a class name
              if (refClassName.equals("java.lang.Object"))
                refClassName = null;
            }
            osQtRegisterIndexFunction (pure,
                                       convertClassName (className),
                                       f.getName(), 
				       refClassName,
                                       dbId,
                                       f.getType()==Field.StringType);
            pure.getVoid();
        }
    }
    
    // isPath selects whether a path or a query is reported.
    protected void syntaxError (String errorString) {
        // For example: "Invalid query string: Expected a path at locations 3..5 in <input>".
        // Locations are left out when no scanner exists yet.
        throw new InvalidQueryStringException
            ("Invalid "+(isPath ? "path" : "query")+
             " string: "+
             errorString+
             (scan == null ? "" :
              " at locations "+
              scan.getTokenStart()+".."+scan.getTokenEnd())+
             " in "+input);
    }
    
    // Translate a comparison whose first operand is a constant or a free
    // variable and whose second operand is a path. The current token is
    // the first operand; the operator is read here.
    void translateComparisonConstantFirst () {
        int constantType = scan.getTokenType();
        String constantText = scan.getToken();
        int operatorType = scan.next();
        // Only types 1 and 2 are comparison operators. An identifier followed by a dot (10) means
        // the path began with a name that is not a field.
        if ((operatorType != 1 && operatorType != 2)) {
          if (constantType == 5 &&
              operatorType == 10 )   // Special message for a common error.
            syntaxError (constantText+" is not a field of class "+elementClassName);
          else {
             syntaxError ("Expected comparison operator");
          }
        }
        String operator = scan.getToken();
        if (scan.next() != 5) syntaxError ("Expected a path");
        String lastName = scan.getToken();
        
        // Do this outside of parsePath so we get a better error message
        Field field = parsePath (lastName);
        // parsePath returns null only when the first name is not found, so the message names the
        // element class.
        if (field == null) syntaxError (lastName+" is not a persistent instance variable of class "+elementClassName);
        doComparison (field, lastParsePathClassName,
                      operator,
                      operatorType,
                      constantText,
                      constantType,
                      constantText,
                      lastParsePathCppPath,
                      false);

        // Handle the token after an expression.
        switch (scan.getTokenType()) {
          case 8:
            output.append(scan.getToken());
            scan.next();
            translateExpression();
            break;
          case 4:
          case 0:
            break;
          default:
            syntaxError("Invalid token after comparison");
        }
    }
    
    // Translate a comparison in which the first operand is a path.
    // className and cppPath come from parsePath. The operator
    // is the current token.
    void translateComparisonPathFirst (Field field, String className, String cppPath) {
        int operatorType = scan.getTokenType();
        if (operatorType != 1 && 
            operatorType != 2) 
            syntaxError("Expected comparison operator");
        String operator = scan.getToken();
        int constantType = scan.next();
        String constantText = scan.getToken();
        // An identifier is taken as a free variable only when they are allowed and it is not a
        // field of the element class. Otherwise the constant must be type 6 or 7.
        if (constantType != 6 && 
            constantType != 7 && 
            (!(constantType == 5 && allowFreeVariables) || 
                  findField(constantText, elementClassName) != null)) {
            if (allowFreeVariables) 
                syntaxError ("Expected a constant or a free variable after the comparison operator");
            else syntaxError ("Expected a constant after the comparison operator");
        }
        doComparison (field,
                      className,
                      operator,
                      operatorType,
                      constantText,
                      constantType,
                      cppPath,
                      constantText,
                      true);
                
        // Here the constant is still the current token, so the scanner is advanced first.
        switch (scan.next()) {
          case 8:
            output.append(scan.getToken());
            scan.next();
            translateExpression();
            break;
          case 4:
          case 0:
            break;
          default:
            syntaxError("Invalid token after comparison operator");
        }
      
    }
    
    // Precondition: the caller has called scan.next
    // to obtain the current token.
    protected void translateExpression() {
        // Type 3 opens a parenthesised expression, which must end at a matching 4 and may be
        // followed by a binary operator. End of input or a close parenthesis is an empty
        // expression, left for the caller to check.
        switch(scan.getTokenType()) {
          case 0:
          case 4:
            break;
          case 3:
            output.append(scan.getToken());
            scan.next();
            translateExpression();
            if (scan.getTokenType() != 4) 
                syntaxError ("Expected close parenthesis");
            output.append(scan.getToken());
            scan.next();
            // Now, apply the binary operator if necessary and
            // translate the next expression.
            if (scan.getTokenType() == 8) {
                output.append(scan.getToken());
		scan.next();
                translateExpression();
            }
            break;
          // A path, or a free variable if those are allowed.
          case 5:
            // parsePath gives null when the name is not a field of the element class. The
            // identifier is then still current, so it is retried as a free variable on the left of
            // a comparison.
            String lastName = scan.getToken();
            Field field = parsePath (lastName);
            if (field != null)
                translateComparisonPathFirst (field, lastParsePathClassName, lastParsePathCppPath);
            else {
                if (allowFreeVariables)
                    translateComparisonConstantFirst ();
                else syntaxError (lastName+" is not a persistent instance variable of class "+elementClassName);
            }
            break;
          case 6:
          case 7:
            translateComparisonConstantFirst();
            break;
          // A prefix token is copied and the rest is translated.
          case 9:
            output.append(scan.getToken());
            scan.next();
            translateExpression();
            break;
          default:
            syntaxError ("Unexpected "+scan.getToken());
        }
    }
    
    public String translatePath(String pathString) {
        isPath = true;
        input = pathString;
        if (pathString.length() == 0) syntaxError("Empty path string");
        scan = new QueryScan (pathString);
        if (scan.next() != 5)
            syntaxError ("Path does not start with an identifier");
        if (parsePath (scan.getToken()) == null)
            syntaxError (pathString+" is not a valid path from class "+elementClassName);
        // parsePath leaves the token after the path current, so anything but end of input (0) is
        // extra text.
        if (scan.getTokenType() != 0)
            syntaxError ("Extra text after end of path string");
        return lastParsePathCppPath;
    }
    
    public String translateQuery (String queryString) {
        isPath = false;
        input = queryString;
        if (queryString.length() == 0) syntaxError("Empty query string");
        // If ] is first, it means that the rest of the string is an already reconstructed
        // query string, so return it unchanged.
        if (queryString.charAt(0) == ']') return queryString.substring(1);
        scan = new QueryScan (queryString);
        // Scan the first token before the expression is translated.
        scan.next();
        // translateExpression expects the current token to be scanned already.
        translateExpression();
        if (scan.getTokenType() != 0) 
            syntaxError("Extra text after end of query string");
        return output.toString();
      }
}

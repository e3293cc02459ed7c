/*
 * Lets string-based callers read a static field or invoke a public static method by class and
 * member name, and returns a JSON string with isSuccess and res. Execute splits a packed argument
 * string and converts each piece to its parameter type through Convert before invoking. Both
 * lookups collect the member names they scanned, so a miss reports what the class has. G lists a
 * class's public method names.
 */
package com.norsatia.yjzx;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class ReflectionHelper
{
    //读取静态字段
    public static String ReadStaticField(final String className, final String fieldName,final String argsConcat) throws JSONException {
        JSONObject obj = new JSONObject();

        StringBuilder sb = new StringBuilder();
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName(className);

            // Only fields declared by the class itself are scanned. A non-static field, a field
            // blocked by access checks, or a null value throws, and the catch reports it as
            // isSuccess false with the exception text.
            Field[] fs = c.getDeclaredFields();
            for (Field f : fs) {
                sb.append(f.getName());
                sb.append(";");

                if (f.getName().equals(fieldName)) {

                    Object value=f.get(null);

                    obj.put("isSuccess",true);
                    obj.put("res",value.toString());

                    return obj.toString();
                }
            }

        } catch (Exception e) {
            obj.put("isSuccess",false);
            obj.put("res",e.toString());

            return  obj.toString();
        }

        // Reached only when no name matched; res lists every scanned field name followed by ';',
        // e.g. "not found field.field name:x we have:a;b;".
        obj.put("isSuccess",false);
        obj.put("res","not found field.field name:"+fieldName+" we have:"+sb.toString());

        return  obj.toString();
    }

    //使用反射调用
    public static String Execute(final String className, final String funcName,final String argsConcat) throws JSONException {
        JSONObject obj = new JSONObject();
        StringBuilder sb = new StringBuilder();

        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName(className);

            // getMethods includes inherited public methods. The first one whose name matches is
            // used, so with overloads the choice follows array order. Invoking with a null target
            // requires that method to be static.
            Method[] ms = c.getMethods();
            for (Method m : ms) {
                sb.append(m.getName());
                if (m.getName().equals(funcName)) {

                    Object[] objs = null;

                    // An empty argument string leaves objs null, which invoke treats as a call
                    // with no arguments.
                    if(argsConcat.length()>0)
                    {
                        // 参数以 "*#7370#" 分隔（按字面匹配）
                        String[] arr=argsConcat.split("\\*#7370#");
                        @SuppressWarnings("rawtypes")
                        Class[] ts=m.getParameterTypes();

                        objs=new Object[ts.length];

                        for (int i=0;i<ts.length;i++)
                        {
                            // Example: "5*#7370#abc" for a method taking (int, String) splits to
                            // ["5","abc"] and converts to [5, "abc"]. Too few pieces or a bad
                            // number throws, and the catch reports it.
                            objs[i]=Convert(ts[i],arr[i]);
                        }
                    }

                    Object result = m.invoke(null, objs);

                    obj.put("isSuccess",true);
                    obj.put("res","");

                    // A void or null-returning method leaves res as an empty string.
                    if(result!=null)
                    {
                        obj.put("res",result.toString());
                    }

                    return  obj.toString();
                }

                sb.append(";");
            }
        } catch (Exception e) {
            obj.put("isSuccess",false);
            obj.put("res",e.toString());

            return  obj.toString();
        }

        obj.put("isSuccess",false);
        obj.put("res","not found method.method name:"+funcName+" we have:"+sb.toString());

        return  obj.toString();
    }

    /**
     * Parses s to int, long, float or double when the parameter type is that primitive or its
     * wrapper; any other type receives s unchanged as a String.
     */
    static Object Convert(Class<?> type,String s)
    {
        Object o=s;

        String typeStr=type.getName();

        if(typeStr==Integer.TYPE.getName()||typeStr==Integer.class.getName())
        {
            o=Integer.parseInt(s);
        }
        else if(typeStr==Long.TYPE.getName()||typeStr==Long.class.getName())
        {
            o=Long.parseLong(s);
        }
        else if(typeStr==Float.TYPE.getName()||typeStr==Float.class.getName())
        {
            o=Float.parseFloat(s);
        }
        else if(typeStr==Double.TYPE.getName()||typeStr==Double.class.getName())
        {
            o=Double.parseDouble(s);
        }

        return o;
    }

    /**
     * Unlike the JSON methods, a missing class propagates ClassNotFoundException. The result keeps
     * a trailing comma, e.g. "a,b,".
     */
    public static String G(final String className) throws ClassNotFoundException
    {
        @SuppressWarnings("rawtypes")
        Class c = Class.forName(className);

        String s= "";
        Method[] ms = c.getMethods();
        for (Method m : ms) {
            s+=m.getName();
            s+=",";
        }

        return s;
    }

}

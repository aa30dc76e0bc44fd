/*
 * Loads code from another installed package and exposes it to the caller through one of the
 * caller's own interfaces. Each create call opens a package context for the target package and
 * checks that its signature matches this app. It then loads the class that package defines under
 * the interface's name and instantiates it in one of three ways. The result is wrapped in a
 * dynamic proxy. The proxy forwards each call by name to that instance, resolving parameter types
 * in the target package's class loader and copying Parcelable arguments across through a Parcel in
 * both directions. Instances come only from Builder, which needs a context and a package name
 * first.
 */
package com.ralvalor.zxl.jarpromote;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

public class JarPromote {

    /**
     * Holds the application context when one is available, because Builder.setContext prefers it.
     */
    private final Context context;
    private final String pkgName;

    /**
     * Private so that Builder.build, which checks both values, is the only way to create an
     * instance.
     */
    private JarPromote(Context context, String pkgName) {
        this.context = context;
        this.pkgName = pkgName;
    }

    /**
     * The objects in objs become the arguments of the static factory method named by
     * ForCreateByStaticMethod on the interface.
     */
    public <T> T createByStaticMethod(Class<T> interfaceClass, Object[] objs) throws PackageManager.NameNotFoundException, ClassNotFoundException {
        return createPri("useStaticMethod", interfaceClass, objs);
    }

    public <T> T createByConstructor(Class<T> interfaceClass, Object[] objs) throws PackageManager.NameNotFoundException, ClassNotFoundException {
        return createPri("useConstructor", interfaceClass, objs);
    }

    /**
     * Needs the loaded class to have an accessible no-argument constructor.
     */
    public <T> T create(Class<T> interfaceClass) throws PackageManager.NameNotFoundException, ClassNotFoundException {
        return createPri("useDefault", interfaceClass, null);
    }

    /**
     * An empty methodClass selects the no-argument overload. Otherwise the declared method with
     * exactly those parameter types is used.
     */
    private Object useStaticMethod(Class interfaceClass, Class createClass, Object[] objs) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        //获取注解信息
        if (interfaceClass.isAnnotationPresent(ForCreateByStaticMethod.class)) {
            ForCreateByStaticMethod forCreate = (ForCreateByStaticMethod) interfaceClass.getAnnotation(ForCreateByStaticMethod.class);
            Class[] methodClass = forCreate.methodClass();
            String methodName = forCreate.staticMethodName();
            if (!TextUtils.isEmpty(methodName)) {
                Method method;
                if (methodClass == null || methodClass.length == 0) {
                    method = createClass.getDeclaredMethod(methodName);
                } else {
                    method = createClass.getDeclaredMethod(methodName, methodClass);
                }
                // The null receiver makes this a static call. If the method is an instance method,
                // the call fails, and createPri turns that failure into a null result.
                return method.invoke(null, objs);
            } else {
                throw new IllegalArgumentException("Not find Annotation param!");
            }
        } else {
            throw new IllegalArgumentException("Not find " + ForCreateByStaticMethod.class + " declare in obj Class.");
        }
    }

    /**
     * Only public constructors are found. The default empty constructorArray is rejected here, so
     * no-argument construction has to go through create().
     */
    private Object useConstructor(Class interfaceClass, Class createClass, Object[] objs) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        if (interfaceClass.isAnnotationPresent(ForCreateByConstructor.class)) {
            ForCreateByConstructor forCreate = (ForCreateByConstructor) interfaceClass.getAnnotation(ForCreateByConstructor.class);
            Class[] constructorArray = forCreate.constructorArray();
            if (constructorArray != null && constructorArray.length > 0) {
                Constructor constructor = createClass.getConstructor(constructorArray);
                return constructor.newInstance(objs);
            } else {
                throw new IllegalArgumentException("Not find Annotation param!");
            }
        } else {
            throw new IllegalArgumentException("Not find " + ForCreateByConstructor.class + " declare in obj Class");
        }
    }

    private Object useDefault(Class createClass) throws IllegalAccessException, InstantiationException {
        return createClass.newInstance();
    }

    /**
     * createType names one of the three use* methods. Any failure while instantiating gives null,
     * while setup failures are thrown.
     */
    private <T> T createPri(String createType, Class<T> interfaceClass, Object[] objs) throws PackageManager.NameNotFoundException, ClassNotFoundException {
        //参数校验
        if (interfaceClass == null) {
            throw new NullPointerException("interfaceClass is null");
        }
        if (!interfaceClass.isInterface()) {
            throw new NullPointerException(interfaceClass.getName() + " is not interface");
        }
        //使用PackageContext加载dex
        Context pkgContext;
        try {
            // CONTEXT_INCLUDE_CODE gives the context a class loader for the target package's code,
            // which is needed for the loadClass call below.
            pkgContext = context.createPackageContext(pkgName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new PackageManager.NameNotFoundException(pkgName + "is not install!");
        }
        //只加载与本应用签名相同的包的代码
        if (context.getPackageManager().checkSignatures(context.getPackageName(), pkgName) != PackageManager.SIGNATURE_MATCH) {
            // Checked before any class is loaded, so code from a package with a different
            // signature is never instantiated.
            throw new SecurityException(pkgName + " is not signed like " + context.getPackageName());
        }
        Class createClass;
        try {
            // The interface name is looked up in the target package's loader, so the class found
            // is that package's own type of that name.
            createClass = pkgContext.getClassLoader().loadClass(interfaceClass.getName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new ClassNotFoundException(interfaceClass.getName() + " is not find in " + pkgName);
        }
        Object instance;
        //使用不同的方式加载class
        try {
            if (createType.equals("useDefault")) {
                instance = useDefault(createClass);
            } else if (createType.equals("useStaticMethod")) {
                instance = useStaticMethod(interfaceClass, createClass, objs);
            } else if (createType.equals("useConstructor")) {
                instance = useConstructor(interfaceClass, createClass, objs);
            } else {
                return null;
            }
        } catch (Exception e) {
            // The IllegalArgumentExceptions from the annotation checks end up here too, so a
            // missing annotation shows up to the caller as null.
            e.printStackTrace();
            return null;
        }
        //创建拦截器
        return (T)
                Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[]{interfaceClass}, new InvocationHandler() {
                    //缓存Class 原始类型和Parcel类型
                    HashMap<String, Class> classMap = new HashMap<>(16);

                    // The classMap cache lives as long as this proxy and is shared by all its
                    // calls.
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        //通过PackageContext去使用对应的方法
                        try {
                            // Primitive types are kept as they are. Every other parameter type is
                            // reloaded by name in the target loader, so the lookup matches the
                            // target's own classes. For example, for foo(int, Data) the int.class
                            // stays as it is and Data is replaced by the target package's Data.
                            Class[] parameterTypes = new Class[method.getParameterTypes().length];
                            int i = 0;
                            for (Class c : method.getParameterTypes()) {
                                String cName = c.getName();
                                if (!classMap.containsKey(cName)) {
                                    if (c.isPrimitive()) {
                                        classMap.put(cName, c);
                                    } else {
                                        classMap.put(cName, createClass.getClassLoader().loadClass(cName));
                                    }
                                }
                                parameterTypes[i++] = classMap.get(cName);
                            }
                            // getMethod finds only public methods, matched by name and by the
                            // reloaded parameter types.
                            Method proxyMethod = createClass.getMethod(method.getName(), parameterTypes);
                            i = 0;

                            //缓存需要转换的参数
                            ArrayList<Pair<Integer, Object>> needReplaceObjList = new ArrayList<Pair<Integer, Object>>();
                            // args is null for methods without parameters
                            if (args != null) {
                                // i follows the argument position, so args[i] and the recorded
                                // index match the parameter order.
                                for (Object o : args) {
                                    // getInterfaces lists only the interfaces the runtime class
                                    // itself implements, so Parcelable is detected only when
                                    // declared directly on that class.
                                    Class[] interfacesClass = o != null ? o.getClass().getInterfaces() : null;
                                    if (interfacesClass != null) {
                                        for (Class s : interfacesClass) {
                                            if (s.getName().equals(Parcelable.class.getName())) {
                                                // The target-side class is taken from the cache by
                                                // the argument's runtime class name. This lookup
                                                // only succeeds when that name appeared among the
                                                // method's parameter types.
                                                Class objClass = classMap.get(o.getClass().getName());
                                                Object obj = objClass.newInstance();
                                                copyParcel(o, obj);
                                                //替换
                                                args[i] = obj;
                                                //放入缓存列表
                                                needReplaceObjList.add(Pair.create(i, o));
                                                break;
                                            }
                                        }
                                    }
                                    // Incremented for null and non-Parcelable arguments as well,
                                    // so positions stay aligned.
                                    i++;
                                }
                            }

                            //执行代理方法
                            Object result = proxyMethod.invoke(instance, args);

                            //替换原始对象
                            for (Pair<Integer, Object> pair : needReplaceObjList) {
                                // Copies the target-side state back into the caller's object, so
                                // changes the target method made to the argument reach the caller.
                                // The original object is then put back in args.
                                copyParcel(args[pair.first], pair.second);
                                args[pair.first] = pair.second;
                            }
                            return result;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Unwrapping InvocationTargetException makes the caller see the
                            // exception thrown by the target method itself. Any other exception is
                            // rethrown unchanged.
                            throw e instanceof InvocationTargetException ? e.getCause() : e;
                        }
                    }
                });
    }

    public static final class Builder {

        private Context context;
        private String pkgName;


        public Builder() {
        }

        /**
         * Rejects both null and empty names.
         */
        public Builder setPkgName(String pkgName) {
            if (TextUtils.isEmpty(pkgName)) {
                throw new NullPointerException("pkgName is null");
            }
            this.pkgName = pkgName;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            if (context == null) {
                throw new NullPointerException("Context is null");
            }
            // The application context is kept when the given context has one. Otherwise the given
            // context itself is stored.
            if (context.getApplicationContext() != null) {
                this.context = context.getApplicationContext();
            } else {
                this.context = context;
            }
            return this;
        }


        /**
         * Both setters must have been called before this. Either missing value raises
         * NullPointerException.
         */
        public JarPromote build() {
            if (TextUtils.isEmpty(this.pkgName)) {
                throw new NullPointerException("pkgName is null! You should set pkgName before build()");
            }
            if (this.context == null) {
                throw new NullPointerException("context is null! You should set context before build()");
            }
            return new JarPromote(this.context, this.pkgName);
        }
    }

    /**
     * Writes src into a new Parcel and rewinds it. It then calls a readFromParcel(Parcel) method
     * that obj's class must declare itself, since Parcelable does not define one.
     */
    private void copyParcel(Object src, Object obj) {
        try {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) src).writeToParcel(parcel, 0);
            // Writing leaves the position at the end of the data, so without this rewind
            // readFromParcel would start past the written bytes.
            parcel.setDataPosition(0);
            Method readFromParcelMethod = obj.getClass().getDeclaredMethod("readFromParcel", Parcel.class);
            readFromParcelMethod.invoke(obj, parcel);
        } catch (Exception e) {
            e.printStackTrace();
            // Inside the proxy this is not an InvocationTargetException, so it reaches the caller
            // as it is.
            throw new IllegalArgumentException(src.getClass().getName() + " can not be copied by Parcel", e);
        }
    }
}

/*
 * Supplies RoboGuice with a prebuilt index of injection points. Each fill method receives a
 * collection owned by the caller and adds entries to it in place. The field method builds a
 * two-level map: annotation class name, then declaring class name, then the set of annotated field
 * names. The method and constructor indexes are left unfilled. One class is registered as
 * containing injection points, and the bindable set lists the view, drawable and fragment manager
 * types the injector may bind.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

/**
 * Database for all necessary information about class or for some method in it
 * 
 */
public class AnnotationDatabaseImpl extends AnnotationDatabase {

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.google.inject.AnnotationDatabase#fillAnnotationClassesAndFieldsNames
     * (java.util.HashMap)
     */
    @Override
    public void fillAnnotationClassesAndFieldsNames(
            HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {
               String annotationClassName;

        annotationClassName = "roboguice.inject.InjectView";
        Map<String, Set<String>> mapClassWithInjectionNameToFieldSet;
        // Reuses the inner map if an earlier fill already registered this annotation, so entries
        // for other classes under it are kept. Only when the entry is missing is a new map created
        // and put into the outer map.
        mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet
                .get(annotationClassName);
        if (mapClassWithInjectionNameToFieldSet == null) {
            mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(
                    annotationClassName,
                    mapClassWithInjectionNameToFieldSet);
        }

        // Field names of the browser activity that carry the view-injection annotation. The put
        // below replaces any set already stored for that class; it does not merge with it.
        Set<String> fieldNameSet;
        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("pagina");
        fieldNameSet.add("waiting");
        fieldNameSet.add("btForward");
        fieldNameSet.add("black");
        fieldNameSet.add("waitingTxt");
        fieldNameSet.add("edtUrl");
        fieldNameSet.add("btRefresh");
        fieldNameSet.add("btUnconvert");
        fieldNameSet.add("btHome");
        fieldNameSet.add("bottonBar");
        fieldNameSet.add("contentView");
        fieldNameSet.add("btback");
        fieldNameSet.add("controlsView");
        fieldNameSet.add("btGo");
        fieldNameSet.add("faviconView");
        fieldNameSet.add("controlsViewBottom");
        mapClassWithInjectionNameToFieldSet.put(
                "com.dradenor.darkit.ActivityBrowser", fieldNameSet);

        // Same get-or-create step for the resource-injection annotation. It uses a separate
        // variable so the view-injection map above is left untouched.
        annotationClassName = "roboguice.inject.InjectResource";
        Map<String, Set<String>> mapClassWithInjectionNameToFieldSet1;
        mapClassWithInjectionNameToFieldSet1 = mapAnnotationToMapClassWithInjectionNameToFieldSet
                .get(annotationClassName);
        if (mapClassWithInjectionNameToFieldSet1 == null) {
            mapClassWithInjectionNameToFieldSet1 = new HashMap<String, Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(
                    annotationClassName,
                    mapClassWithInjectionNameToFieldSet1);
        }

        // Resource-injected fields of the same activity, stored under the resource annotation key.
        Set<String> fieldNameSet1;
        fieldNameSet1 = new HashSet<String>();
        fieldNameSet1.add("drawUnconvert");
        fieldNameSet1.add("defaultIcon");
        fieldNameSet1.add("drawConvert");
        mapClassWithInjectionNameToFieldSet1.put(
                "com.dradenor.darkit.ActivityBrowser", fieldNameSet1);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.google.inject.AnnotationDatabase#fillAnnotationClassesAndMethods
     * (java.util.HashMap)
     */
    @Override
    public void fillAnnotationClassesAndMethods(
            HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.google.inject.AnnotationDatabase#fillAnnotationClassesAndConstructors
     * (java.util.HashMap)
     */
    @Override
    public void fillAnnotationClassesAndConstructors(
            HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.google.inject.AnnotationDatabase#fillClassesContainingInjectionPointSet
     * (java.util.HashSet)
     */
    @Override
    public void fillClassesContainingInjectionPointSet(
            HashSet<String> classesContainingInjectionPointsSet) {
        // Only this activity is listed, matching the single class named in the field index above.
        classesContainingInjectionPointsSet
                .add("com.dradenor.darkit.ActivityBrowser");
    }

    @Override
    public void fillBindableClasses(HashSet<String> injectedClasses) {
        // Class names the injector may bind, added to the caller's set in place; adding a name
        // that is already present leaves the HashSet unchanged.
        injectedClasses.add("android.widget.ImageButton");
        injectedClasses.add("com.dradenor.darkit.webkit.DarkItWebView");
        injectedClasses.add("android.widget.LinearLayout");
        injectedClasses.add("android.widget.TextView");
        injectedClasses.add("android.widget.ImageView");
        injectedClasses.add("android.view.View");
        injectedClasses.add("android.widget.Button");
        injectedClasses.add("android.graphics.drawable.Drawable");
        injectedClasses.add("android.widget.EditText");
        // Each fragment manager type is added only when its FragmentUtil flag is true, so neither
        // is named when both flags are false.
        if (FragmentUtil.hasNative) injectedClasses.add("android.app.FragmentManager");
        if (FragmentUtil.hasSupport) injectedClasses.add("android.support.v4.app.FragmentManager");
    }
}

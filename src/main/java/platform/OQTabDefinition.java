/*
 * Describes one tab (its label, image, controller id and path points) and decides through
 * isVisibleForItem whether the tab shows for a given item and field. A new definition starts with
 * one default point and no visibility test, so it is visible until visibleTest is changed.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;

public class OQTabDefinition implements OQSerialize.OQSerializeInfo
{
public String  name;
public String  descriptiveLabel;
public String  image;
public String  controllerId;
public ArrayList<OQPoint>  pathArray;
public OQUtil.ValueTestType  visibleTest;
public String  visibleTestValue1;
public String  visibleTestValue2;
@Override
public ArrayList<String> serializableProperties()
{
  // Lists all eight public fields by name, in the order given here.
  return new ArrayList<String>(Arrays.asList("controllerId","name","descriptiveLabel","image","pathArray","visibleTest","visibleTestValue1","visibleTestValue2"));
}

public OQTabDefinition()
{
  this.pathArray = new ArrayList<OQPoint>();
  this.pathArray.add(new OQPoint());
  this.visibleTest = OQUtil.ValueTestType.None;
}

/**
 * Test types are checked in nesting order. None passes, the two context tests only check their
 * arguments for null, and every other type resolves both values as macros. If either value
 * resolves to null, the tab is hidden.
 */
public boolean isVisibleForItem(Object item, String field)
{
  boolean   result = true;
  String    v1;
  String    v2;
  OQMacroManager  mm;

  if (this.visibleTest == OQUtil.ValueTestType.None)
    result = true;
  else
  {
    if (this.visibleTest == OQUtil.ValueTestType.ItemContextRequired)
      result = (item != null);
    else
    {
      if (this.visibleTest == OQUtil.ValueTestType.FieldContextRequired)
        result = ((item != null) && (field != null));
      else
      {
        mm = OQApp.macroManager();
        v1 = mm.resolveMacro(this.visibleTestValue1, item, field);
        v2 = mm.resolveMacro(this.visibleTestValue2, item, field);

        if ((v1 != null) && (v2 != null))
        {
          // Both values are lower-cased, so comparisons ignore case. With ValuesAscending, "Apple"
          // and "banana" become "apple" and "banana", compareTo is negative, and the tab shows.
          // ValueIsEmpty and ValueIsNotEmpty look only at v1, although v2 must still be non-null
          // to get this far.
          v1 = v1.toLowerCase();
          v2 = v2.toLowerCase();

          switch(this.visibleTest)
          {
            case ValuesMustMatch:
              return OQUtil.OQEqual(v1, v2);

            case ValuesMustNotMatch:
              return !OQUtil.OQEqual(v1, v2);

            case ValuesAscending:
              return (v1.compareTo(v2) < 0);

            case ValuesDescending:
              return (v1.compareTo(v2) > 0);

            case ValuesMatchOrAscending:
              return (v1.compareTo(v2) <= 0);

            case ValuesMatchOrDescending:
              return (v1.compareTo(v2) >= 0);

            case Value1ContainsValue2:
              return (v1.indexOf(v2) >= 0);

            case Value1ExcludesValue2:
              return (v1.indexOf(v2) < 0);

            case ValueIsEmpty:
              return v1.equals("");

            case ValueIsNotEmpty:
              return !v1.equals("");

            default:
              return true;
            }
        }

        result = false;
      }
    }
  }

  return result;
}


}

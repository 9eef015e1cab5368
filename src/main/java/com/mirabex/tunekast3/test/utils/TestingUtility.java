/*
 * Reflection helpers that collect test point ids from the public static int or Integer fields of a
 * class. Every such field is taken when the class carries TestPointAnnotaion, and only annotated
 * fields otherwise. The file also declares a plain point group built from a list of ids, and two
 * callback interfaces.
 */
package com.mirabex.tunekast3.test.utils;

import android.util.SparseArray;

import com.mirabex.tunekast3.test.TestPointAnnotaion;
import com.mirabex.tunekast3.test.TestPointGroup;
import com.mirabex.tunekast3.test.TestPointGroups;
import com.mirabex.tunekast3.test.Tester;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class TestingUtility
{
	/**
	 * getId always returns NO_GROUP_ID (0), whatever id was passed to the constructor.
	 */
	public static class SimpleTestPointGroup extends TestPointGroup
	{
		protected int id;

		/**
		 * Copies the ids into the inherited unsorted list in the order given.
		 */
		public SimpleTestPointGroup(int id, int[] pointIds)
		{
			this.id = id;
			unsorted.ensureCapacity(pointIds.length);
			for (int i = 0; i < pointIds.length; i++)
			{
				unsorted.add(pointIds[i]);
			}
		}

		public SimpleTestPointGroup(int id, List<Integer> pointIds)
		{
			this.id = id;
			unsorted.addAll(pointIds);
		}

		@Override
		public void createGroup()
		{
			
		}

		@Override
		public int getId()
		{
			return TestPointGroups.GroupIds.NO_GROUP_ID;
		}

	}
	
	public interface TesterFilter
	{
		public boolean handleTest(int testId, Object ...args);
	}
	
	public interface StateAndArgumentsWaiter
	{
		public int state();
		
		public void onFound(Tester tester);
		
		public boolean check(Object argument);
	}
	
	public static void getValuesForClassWithAnnotation(ArrayList<Integer> values, SparseArray<String> names, Class<?> clazz)
	{
		if (clazz.isAnnotationPresent(TestPointAnnotaion.class)) 
		{
			// getFields covers public fields, inherited ones included; fields that are not static
			// int or Integer yield null and are skipped.
			Field [] fields = clazz.getFields();
			for (int i=0; i < fields.length; i++) {
				Field field = fields[i];
				Integer value = extractStaticIntFromFiled(field);
				if (value!=null)
				{
					values.add(value);
					// A value already in names is overwritten by the later field's name, while
					// values keeps both entries.
					names.put(value, field.getName());
				}
			}
		}
		else
		{
			Field [] fields = clazz.getFields();
			for (int i=0; i < fields.length; i++) {
			    Field field = fields[i];
			    if (field.isAnnotationPresent(TestPointAnnotaion.class))
			    {
			    	Integer value = extractStaticIntFromFiled(field);
					if (value != null)
					{
						values.add(value);
						names.put(value, field.getName());
					}
			    }
			}
		}
	}
	
	/**
	 * Returns null for non-static fields, for other types, or when reading the value fails, since
	 * that failure is swallowed.
	 */
	public static Integer extractStaticIntFromFiled(Field field)
	{
		Integer result = null;
		if (Modifier.isStatic(field.getModifiers()))
		{
			// isAssignableFrom(int.class) matches only a field declared as primitive int.
			if (field.getType().isAssignableFrom(int.class))
			{
				try 
				{
					result =  field.getInt(null);
				}
				catch (Throwable t){}
			}
			else if (field.getType().isAssignableFrom(Integer.class))
			{
				try 
				{
					result =  (Integer) field.get(null);
				}
				catch (Throwable t){}
			}
		}
		return result;
	}
}

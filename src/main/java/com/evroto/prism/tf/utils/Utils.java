/*
 * Static helpers that fill a shared StringTemplate and create a fresh, emptied temporary
 * directory.
 */
package com.evroto.prism.tf.utils;

import com.micromethod.common.util.Assert;
import com.micromethod.common.util.AttributeContainer;
import com.micromethod.common.util.FileUtils;

import java.io.File;

import org.antlr.stringtemplate.StringTemplate;

public class Utils 
{	
	public static String formatValue(StringTemplate st, String...values)
	{
		String retval = null;
		
		synchronized(st)
		{
			// The values alternate name and value, so name1, v1, name2, v2 sets two attributes.
			for(int i = 0;i < values.length;i += 2)
			{
				st.setAttribute(values[i], values[i + 1]);			
			}
			
			retval = st.toString();
	
			// The reset happens inside the lock, so the next caller sharing this template starts
			// with no attributes.
			st.reset();
		}
		
		return retval;
	}
		
	 public static File getTempDirectory(AttributeContainer container, String prefix)
	 {
		 String dir = container == null ? null : container.getAttribute("ptf.tmp.dir");
	
		 if(dir == null)
		 {
			 dir = System.getProperty("user.home") + File.separator 
				+ ".ptfbase" + File.separator
				 + "ptf-tmp";
		 }
		 
		 dir = container == null ? dir : container.format(dir);
				 
		 // The nanoTime suffix gives each call its own subdirectory, and the assertion fails if
		 // createAndClear cannot make it.
		 File retval = new File(dir, prefix + "-" + System.nanoTime() + File.separator);
		 
		 Assert.isTrue(FileUtils.createAndClear(retval));
		 
		 return retval;
	 }
}

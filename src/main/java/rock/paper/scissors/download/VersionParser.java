/*
 * Takes the first run of digits and dots, such as 2.10.1 from "v2.10.1-beta". Its first part, 2,
 * is stored as majorVersion on getInfo's config.
 */
package rock.paper.scissors.download;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class VersionParser
{
	public final void parseVersion(String version)
	{
		Matcher matcher = Pattern.compile("([\\d.]+)[^\\d]*").matcher(version);
		if (matcher.find())
		{
			try
			{
				String[] versions = matcher.group(1).split("\\.");
				this.getInfo().majorVersion = Integer.parseInt(versions[0]);
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}
		}
	}
	
	public abstract ReporterConfig getInfo();
}

/*
 * Builds the IN_901_018 update archive from build output, the Perforce tree and the running
 * classes folder, then copies it to a shared versions folder. doWork runs the steps in a fixed
 * order: find the Perforce root, clear the output folder, write the manifest, build update.jar and
 * the three ALL packages, pull hidden manifests of the earlier cumulative updates, sign every
 * package, zip the whole output folder and copy the zip out. The manifest's package list and the
 * files placed in the update folder are built from the same names and from getBaFiles, so they
 * must change together. m_p4Root is the only instance state.
 */
package com.sydalia.infra.hotfix;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdateManifest;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.filter.UpdateFilterAgent;
import com.sydalia.infra.update.core.filter.UpdateFilterRoot;
import com.sydalia.infra.update.core.filter.UpdateFilterUnion;
import com.sydalia.infra.update.core.install.UpdateInstaller;
import com.sydalia.infra.update.core.install.UpdateInstallerAttached;
import com.sydalia.infra.update.core.load.UpdatePackages;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisites;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.infra.update.core.version.UpdateVersions;
import com.sydalia.infra.upgrade.v901ToV950.UpgradeTo95Verifier;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.zip.EnhancedZipFile;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.io.File;
import java.util.LinkedList;

import org.jdom.Element;

public class CreateHotfix
{
	/**
	 * Appended to the Perforce root found by locatePerforceRoot, so it selects which branch folder
	 * the i3fp source files come from.
	 */
	private static final String VERSION_BRANCH_IN_PERFORCE = "9.0";
	private static final String PATH_OUTPUT_ROOT = "c:/my-updates-90";
	/**
	 * Everything under this folder becomes the final zip, so it is wiped before and after each
	 * run.
	 */
	private static final String PATH_OUTPUT = PATH_OUTPUT_ROOT + "/auto_hotfix";
	/**
	 * Read-only source of earlier released update zips, each expected at <id>\<id>.zip.
	 */
	private static final String RELEASED_UPDATES = "\\\\share-host.example\\P_Versions\\v9.0.1 updates in preparation\\Infra\\";
	/**
	 * Lies inside PATH_OUTPUT, so the new update ends up in the final zip as an IN_901_018 folder
	 * beside the cumulative manifest folders.
	 */
	private static final String PATH_UPDATE = PATH_OUTPUT + "/IN_901_018";
	private static final String BUILD_OUTPUT_ROOT = "\\\\ci-host.example\\build\\9.0\\output\\infra\\";
	/**
	 * Holds the built psin_ini_ALL.zip and the psin_ba_* packages that are copied into the update.
	 */
	private static final String BUILD_OUTPUT_PACKAGES = BUILD_OUTPUT_ROOT + "packages\\";
	/**
	 * Destination share for the finished zip, under a folder named after the update id.
	 */
	private static final String P_VERSIONS = "\\\\share-host.example\\P_Versions\\v9.0.1 updates in preparation\\Infra\\";
	/**
	 * Branch folder inside the Perforce workspace, ending in a slash; set by locatePerforceRoot
	 * and read by copyFileToI3fpAll, so doWork must call locatePerforceRoot first.
	 */
	private String m_p4Root;

	public static void main(String[] args)
	{
		long startTime = System.currentTimeMillis();

		System.out.println("starting");

		try
		{
			new CreateHotfix().doWork();

			long total = (System.currentTimeMillis() - startTime);
			System.out.println("done, total time:" + total + "ms");
		}
		catch (Exception e)
		{
			// Any failure only prints its message and stack trace, so a failed run still ends main
			// normally.
			PssInternalException.printMessageStackTrace(e);
		}

	}

	private void doWork() throws PssInternalException
	{
		// Must come first because createI3fpAll reads m_p4Root.
		locatePerforceRoot();

		// Clears leftovers of a previous run so stale files are not packed into the new zip.
		new LocalFilesUtility().deleteFileRecursive(PATH_OUTPUT);
		new File(PATH_UPDATE).mkdirs();

		// Prepares the product registry before the manifest's product filters are built.
		RegisteredProducts.initializeLocal();

		createManifest();
		// Saves the update's parameter resource into the update folder next to manifest.xml.
		Up2dateParameters.saveResource("IN_901_018", PATH_UPDATE);

		createUpdateJar();
		createJavalib();
		createI3fpAll();
		createIniAll();

		// Runs after the new packages exist and writes into PATH_OUTPUT/<id>/ folders, not into
		// the update folder.
		addCumulativeManifests();

		// Signing comes after each package is complete, since a later change to a package would
		// leave its signature stale.
		signFile(PATH_UPDATE + "/psin_javalib_ALL_018.zip");
		signFile(PATH_UPDATE + "/psin_i3fp_ALL_018.zip");
		signFile(PATH_UPDATE + "/psin_ini_ALL_018.zip");
		signFile(PATH_UPDATE + "/update.jar");
		// getBaFiles yields the same names that createManifest listed as packages, so each listed
		// file is copied here from build output and signed.
		for (String name : getBaFiles())
		{

			String target = PATH_UPDATE + "/" + name;
			new EnhancedFile(BUILD_OUTPUT_PACKAGES + name).copyToFile(target);
			signFile(target);
		}

		// The zip is written to PATH_OUTPUT_ROOT, outside PATH_OUTPUT, so the cleanup right after
		// does not remove it.
		zipAllUpdate();

		new LocalFilesUtility().deleteFileRecursive(PATH_OUTPUT);

		copyToPVersions();

	}

	private void copyToPVersions() throws PssInternalException
	{
		// Same file that zipAllUpdate writes.
		String source = PATH_OUTPUT_ROOT + "/" + "IN_901_018" + ".zip";
		String target = P_VERSIONS + "\\" + "IN_901_018" + "\\" + "IN_901_018" + ".zip";

		System.out.println("copy to " + target);

		new EnhancedFile(source).copyToFile(target);

	}

	private void locatePerforceRoot()
	{
		// Starts from the classes folder and walks up one parent per pass until a folder holding
		// Infrastructure_Group/PIF is found.
		String folder = getClassesRoot();

		while (true)
		{
			System.out.println("checking perforce root in " + folder);
			String path = folder + "/Infrastructure_Group/PIF";
			File dir = new File(path);
			if (dir.exists())
			{
				break;
			}
			folder = new File(folder).getParent();
		}

		// E.g. a folder D:/ws gives D:/ws/Infrastructure_Group/PIF/9.0/.
		m_p4Root = folder + "/" + "Infrastructure_Group/PIF/" + VERSION_BRANCH_IN_PERFORCE + "/";

	}

	private void addCumulativeManifests() throws PssInternalException
	{
		// Each earlier update id from getCumulativeFor gets its own hidden manifest folder in the
		// final zip.
		for (UpdateId id : getCumulativeFor())
		{
			addCumulativeManifest(id);
		}

	}

	private void addCumulativeManifest(UpdateId id) throws PssInternalException
	{
		System.out.println("adding manifest cumulative " + id);
		// Entries in the released zip sit under an <id>\ folder, so extractFileFromOldUpdate
		// prefixes the entry name with the id and they land in PATH_OUTPUT/<id>/.
		String zipPath = RELEASED_UPDATES + id + "\\" + id + ".zip";
		extractFileFromOldUpdate(zipPath, id, "manifest.xml");
		extractFileFromOldUpdate(zipPath, id, "resources_en.xml");

		String path = PATH_OUTPUT + "/" + id + "/";
		Element root = new XmlBuilder(path + "manifest.xml").getRoot();
		UpdateManifest manifest = new UpdateManifest(id, root);
		// The earlier manifest is re-saved marked hidden over the extracted copy in the same
		// folder.
		manifest.setHidden(true);

		manifest.save(path);

	}

	private void extractFileFromOldUpdate(String zipPath, UpdateId id, String file) throws PssInternalException
	{
		new EnhancedZipFile(zipPath).extractFile(id + "\\" + file, PATH_OUTPUT);

	}

	private void createIniAll() throws PssInternalException
	{
		System.out.println("extracting ini_all");
		// The whole built ini package is unpacked only so two files can be picked out of it; this
		// folder is deleted at the end.
		String extractedFolder = PATH_UPDATE + "/psin_ini_ALL_018.zip" + "_extracted";
		new File(extractedFolder).mkdirs();
		new EnhancedZipFile(BUILD_OUTPUT_PACKAGES + "/psin_ini_ALL.zip").extractAll(extractedFolder);

		System.out.println("creating ini_all");
		String tempFolder = PATH_UPDATE + "/psin_ini_ALL_018.zip" + "_temp";

		// Both files keep their relative path under products/gui/website/webapps/i3/, which
		// copyIniFile prefixes.
		copyIniFile(extractedFolder, tempFolder, "Shared/InstanceInstall/Setup.exe");
		copyIniFile(extractedFolder, tempFolder, "Shared/InstanceInstall/InstallConf.xml");

		EnhancedZipFile zip = new EnhancedZipFile(PATH_UPDATE + "/psin_ini_ALL_018.zip");
		zip.createNew();
		// Empty prefix puts the temp folder's contents at the zip root, so entries start with
		// products/.
		zip.addFolderToZip(tempFolder, "");
		zip.close();

		new LocalFilesUtility().deleteFileRecursive(tempFolder);
		new LocalFilesUtility().deleteFileRecursive(extractedFolder);

	}

	private void copyIniFile(String extractedFolder, String tempFolder, String file) throws PssInternalException
	{
		file = "products/gui/website/webapps/i3/" + file;
		new EnhancedFile(extractedFolder + "/" + file).copyToFile(tempFolder + "/" + file, true, true);

	}

	private void createI3fpAll() throws PssInternalException
	{
		System.out.println("creating i3fp_all");
		// Temp folder inside the update folder; it is deleted after zipping so it never reaches
		// the final zip.
		String tempFolder = PATH_UPDATE + "/psin_i3fp_ALL_018.zip" + "_temp";

		// Each file keeps its path relative to infra/files/psin_i3fp_ALL/ in the Perforce branch,
		// and that relative path becomes its zip entry.
		copyFileToI3fpAll(tempFolder, "products/dbms/files/predefined_queries/in_agents.xml");
		copyFileToI3fpAll(tempFolder, "products/dbms/files/predefined_queries/in_db_instances.xml");
		copyFileToI3fpAll(tempFolder, "products/i3fp/registry/products/infrastructure/login/settings.xml");
		copyFileToI3fpAll(tempFolder, "products/i3fp/sync/tmp/MAIN_IN_SYNC_DIFF_2.xml");

		EnhancedZipFile zip = new EnhancedZipFile(PATH_UPDATE + "/psin_i3fp_ALL_018.zip");
		zip.createNew();
		zip.addFolderToZip(tempFolder, "");
		zip.close();

		new LocalFilesUtility().deleteFileRecursive(tempFolder);

	}

	private void copyFileToI3fpAll(String tempFolder, String file) throws PssInternalException
	{
		new EnhancedFile(m_p4Root + "infra/files/psin_i3fp_ALL/" + file).copyToFile(tempFolder + "/" + file, true, true);

	}

	private void zipAllUpdate() throws PssInternalException
	{
		System.out.println("creating update zip");
		EnhancedZipFile zip = new EnhancedZipFile(PATH_OUTPUT_ROOT + "/" + "IN_901_018" + ".zip");

		zip.createNew();
		zip.addFolderToZip(PATH_OUTPUT, "");
		zip.close();

	}

	private void signFile(String file) throws PssInternalException
	{
		System.out.println("sign " + file);

		// The key file comes from the PRIVATE_KEY system property; when it is unset a built-in
		// default path is used.
		String privateKey = System.getProperty("PRIVATE_KEY");

		if (privateKey == null)
		{
			privateKey = "B:\\infra\\integration\\9.0\\RSA\\development\\private_key.rsa";
		}

		// The external tool is given the file to sign and the key file as two arguments.
		String commandLine = "B:\\infra\\integration\\9.0\\binaries\\WIN\\fm.exe -makersa " + file + " " + privateKey;
		CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(commandLine);
		command.run();

		String output = command.getAllResult();

		// Failure is detected only from the output text, case-insensitively: any occurrence of
		// "error" or "cannot find the path" throws with the command line and the full output.
		if (EnhancedString.lower(output).indexOf("error") != -1 || EnhancedString.lower(output).indexOf("cannot find the path") != -1)
		{
			throw new InfraException(null, "error in command:\n" + commandLine + "\nerror is:\n" + output);
		}

	}

	private void createJavalib() throws PssInternalException
	{
		// Gets psinUtil.jar and the backward-compatible jar under java/lib/, zipped from the
		// folder root so entries begin with java/lib/.
		String tempFolder = PATH_UPDATE + "/psin_javalib_ALL_018.zip" + "_temp";

		createPsinUtilJar(tempFolder);
		copyBackwardCompatibleJar(tempFolder);
		System.out.println("creating javalib");

		EnhancedZipFile zip = new EnhancedZipFile(PATH_UPDATE + "/psin_javalib_ALL_018.zip");
		zip.createNew();
		zip.addFolderToZip(tempFolder, "");
		zip.close();

		new LocalFilesUtility().deleteFileRecursive(tempFolder);

	}

	private void copyBackwardCompatibleJar(String tempFolder) throws PssInternalException
	{
		String name = "ps_in_Util_backward_compatible.jar";
		String target = tempFolder + "/java/lib/" + name;

		// Taken as built from the jars folder of the build output, not from the running classes.
		new EnhancedFile(BUILD_OUTPUT_ROOT + "jars\\" + name).copyToFile(target);

	}

	/**
	 * Packs every .class under com/sydalia from the running classes folder, leaving out this
	 * builder's package and the UpgradeTo95Verifier package.
	 */
	private void createPsinUtilJar(String tempFolder) throws PssInternalException
	{
		System.out.println("creating psinUtil.jar");
		String classesFolder = getClassesRoot();

		EnhancedZipFile zip = new EnhancedZipFile(tempFolder + "/java/lib/psinUtil.jar");
		zip.createNew();

		// Alternation of two patterns, so a .class file is skipped when its path matches either
		// package folder.
		String excludePattern = getPackagePattern(getClass()) + "|" + getPackagePattern(UpgradeTo95Verifier.class);

		String includePattern = ".*\\.class";
		String packageToAdd = "com/sydalia";

		// Entry names keep the com/sydalia prefix, so classes load from the jar root by their
		// package paths.
		zip.addFolderToZip(classesFolder + "/" + packageToAdd, packageToAdd, excludePattern, includePattern);
		zip.close();

	}

	private String getPackagePattern(Class<?> classForPattern)
	{
		// The dots of the package name are replaced so the pattern follows folder paths.
		String pattern = classForPattern.getPackage().getName();
		pattern = new EnhancedString(pattern).replaceAll(".", "\\\\");
		// Wrapping with .* on both sides makes the pattern match any path that contains the
		// package folder followed by a separator.
		pattern = ".*" + pattern + "\\\\.*";
		return pattern;
	}

	/**
	 * Derives the classes root from where this class was loaded, e.g.
	 * ".../classes/com/sydalia/infra/hotfix/CreateHotfix.class" gives ".../classes/".
	 */
	private String getClassesRoot()
	{
		String classLocation = getClass().getName();
		classLocation = new EnhancedString(classLocation).replaceAll(".", "/") + ".class";
		ClassLoader loader = getClass().getClassLoader();
		// Works only when the class is loaded from a folder on disk, since the resource URL's file
		// part is used as a path.
		String filePath = loader.getResource(classLocation).getFile();
		// drop the leading slash of the resource path and the class file part
		return filePath.substring(1, filePath.length() - classLocation.length());
	}

	private void createUpdateJar() throws PssInternalException
	{
		System.out.println("creating update jar");

		EnhancedZipFile zip = new EnhancedZipFile(PATH_UPDATE + "/update.jar");
		zip.createNew();

		// These two classes are the whole content of update.jar; createManifest names the first as
		// the installer class, so the two must stay in step.
		addClassToZip(zip, FocalHotfix.class);
		addClassToZip(zip, VcApptiersFix.class);

		zip.close();

	}

	/**
	 * The entry name is the class path, e.g. com/sydalia/infra/hotfix/FocalHotfix.class, so the
	 * class loads from the jar root; only that one .class file is added, not its nested classes.
	 */
	private void addClassToZip(EnhancedZipFile zip, Class<?> addClass) throws PssInternalException
	{
		String classLocation = addClass.getName();
		classLocation = new EnhancedString(classLocation).replaceAll(".", "/") + ".class";
		ClassLoader loader = addClass.getClassLoader();
		String filePath = loader.getResource(classLocation).getFile();
		zip.addFileToZip(filePath, classLocation);
	}

	private void createManifest() throws PssInternalException
	{
		System.out.println("creating manifest");
		// The id must match the folder, package suffixes and zip names used elsewhere in this
		// class.
		UpdateId updateId = new UpdateId("IN_901_018");
		UpdateVersions versions = new UpdateVersions();
		// The update targets version 9.0.1 only.
		versions.add(new UpdateVersion("9.0.1"));

		UpdateInstaller installer = new UpdateInstallerAttached();
		// The installer is referenced by class name, which the target resolves from update.jar.
		installer.initalize(FocalHotfix.class.getName(), null, updateId);

		UpdateFilterRoot filterRoot = new UpdateFilterRoot();
		addFilterProducts(filterRoot);

		UpdatePackages packages = new UpdatePackages(updateId);

		// Names must match the files that doWork puts in the update folder, or the manifest lists
		// packages the archive lacks.
		packages.addPackage("psin_javalib_ALL_018.zip");
		packages.addPackage("psin_i3fp_ALL_018.zip");
		packages.addPackage("psin_ini_ALL_018.zip");
		packages.addPackage("update.jar");
		for (String name : getBaFiles())
		{
			packages.addPackage(name);
		}

		// Cumulative ids come from getCumulativeFor, the same list whose hidden manifests
		// addCumulativeManifests adds to the zip.
		UpdateManifest manifest = new UpdateManifest(updateId, versions, packages, filterRoot, installer, new UpdatePrerequisites(), getCumulativeFor(),
				new UpdatesIds(), new UpdatesIds(), true, false, false, 0L, false, false, false);

		manifest.setBlockAttachAll(true);
		manifest.save(PATH_UPDATE);

	}

	private void addFilterProducts(UpdateFilterRoot filterRoot)
	{
		// Thirteen agent filters, one per registered product, each restricted to the FOCAL
		// installation code, grouped in one union under the root.
		UpdateFilterUnion updateFilterUnion = new UpdateFilterUnion();

		updateFilterUnion.add(new UpdateFilterAgent(RegisteredProductInfrastructure.PRODUCT_CODE, InstallationCode.FOCAL));
		updateFilterUnion.add(new UpdateFilterAgent(RegisteredProductPw.PRODUCT_CODE, InstallationCode.FOCAL));
		updateFilterUnion.add(new UpdateFilterAgent(RegisteredProductForesight.PRODUCT_CODE, InstallationCode.FOCAL));
		updateFilterUnion.add(new UpdateFilterAgent(RegisteredProductAlertsFocal.PRODUCT_CODE, InstallationCode.FOCAL));
		updateFilterUnion.add(new UpdateFilterAgent(RegisteredProductInsight.PRODUCT_CODE, InstallationCode.FOCAL));
		updateFilterUnion.add(new UpdateFilterAgent(RegisteredProductDotNet.PRODUCT_CODE, InstallationCode.FOCAL));
		updateFilterUnion.add(new UpdateFilterAgent(RegisteredProductJ2ee.PRODUCT_CODE, InstallationCode.FOCAL));
		updateFilterUnion.add(new UpdateFilterAgent(RegisteredProductOracle.PRODUCT_CODE, InstallationCode.FOCAL));
		updateFilterUnion.add(new UpdateFilterAgent(RegisteredProductSqlServer.PRODUCT_CODE, InstallationCode.FOCAL));
		updateFilterUnion.add(new UpdateFilterAgent(RegisteredProductSybase.PRODUCT_CODE, InstallationCode.FOCAL));
		updateFilterUnion.add(new UpdateFilterAgent(RegisteredProductDb2.PRODUCT_CODE, InstallationCode.FOCAL));
		updateFilterUnion.add(new UpdateFilterAgent(RegisteredProductSap.PRODUCT_CODE, InstallationCode.FOCAL));
		updateFilterUnion.add(new UpdateFilterAgent(RegisteredProductWeb.PRODUCT_CODE, InstallationCode.FOCAL));

		filterRoot.add(updateFilterUnion);
	}

	private UpdatesIds getCumulativeFor() throws PssInternalException
	{
		UpdatesIds cumulative = new UpdatesIds();
		// Runs from 2 up to 17, giving 16 ids; e.g. i = 2 gives IN_901_002 and the last is
		// IN_901_017, so the update's own number 018 is excluded.
		for (int i = 2; i < Integer.parseInt("018"); i++)
		{
			String id = "IN_901_" + String.format("%03d", i);
			cumulative.add(new UpdateId(id));
		}
		return cumulative;
	}

	private LinkedList<String> getBaFiles() throws PssInternalException
	{
		LinkedList<String> files = new LinkedList<String>();

		FactoryOsType factoryOsType = new FactoryOsType();

		// Each installable OS type gives two names; e.g. a package name P yields psin_ba_P.zip and
		// psin_ba_P followed by that type's self-extract suffix.
		for (OsType type : factoryOsType.getAllInstallableTypes())
		{
			files.add("psin_ba_" + type.getPackageName() + ".zip");
			files.add("psin_ba_" + type.getPackageName() + type.getPackageSelfExtractSuffix());
		}

		// One fixed Windows executable is added after the per-OS names whatever types the factory
		// returns.
		files.add("psin_ba_IS_WIN.exe");

		return files;
	}

}

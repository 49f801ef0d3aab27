package com.lanvebex.vplmintegration.util.thumbnailSync;

import com.lanvebex.vplmintegration.sdk.VPLMIntegException;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusObject;
import com.calnera.apps.common.CommonDocument;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.vplmintegration.util.MatrixUtil;
import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegrationitf.util.IRPCNaming;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationConstants;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationEnvVariable;
import com.calnera.vplmintegrationitf.util.VPLMIntegrationReporter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.File;
import matrix.db.FileItr;
import matrix.db.FileList;
import matrix.db.JPO;
import matrix.util.MatrixException;

public class VPLMIntegThumbnailCollaboration {

	public VPLMIntegThumbnailCollaboration()
	{
		super();
	}
	
	public void processThumbnail(Context context,  VPLMBusObject Instance, VPLMBusObject BOM, Map routingSlipMap, VPLMIntegrationReporter reporter) throws VPLMIntegException  {
		
		VPLMIntegTraceUtil.trace(context, ">>VPLMIntegThumbnailCollaboration.processThumbnail");

		// There are two paths. With compare-before-update set, the image name is read from BOM and
		// checksums come from the database. Otherwise it is read from Instance, and checksums are
		// computed on projected temporary files.
		if(VPLMIntegrationEnvVariable.isThumbnailCompareBeforeUpdate(context))
		{
			String vplmImage="";
			try {
				// A null BOM yields an empty name, so no image holder is looked up. Any read
				// failure ends processing silently, without the closing trace.
				vplmImage = (BOM != null)? BOM.getAttributeValue("VPLM Image"): "";  
			} catch (Exception e) {
				return;
			}
			int dotPosition = -1;
			String nameWithoutExtn = null;

			if (( null != vplmImage ) && !vplmImage.isEmpty()) {
				// Only the text before the first dot is kept: "part.v2.png" gives "part". A name
				// without a dot leaves nameWithoutExtn null, so no image holder is used.
				dotPosition = vplmImage.indexOf('.');
				if (dotPosition != -1)
				{
					nameWithoutExtn = vplmImage.substring(0, dotPosition);	
				}
			}

			// Get the associated image object
			VPLMBusObject imageObj = null;
			if (nameWithoutExtn!=null)
			{
				imageObj = getAssociatedImageObj(context, BOM);
			}

			// Retrieve the representation holding the files
			VPLMBusObject representation = null;
			// A derived object representation takes precedence over the instance's own
			// representations.
			VPLMBusObject derivedObj = getDerivedObjRepresentation(context,Instance);

			if(derivedObj!=null)
			{
				representation = derivedObj;
			}
			else
			{
				// The same format string is used here and when the files are read below, so the
				// chosen representation is one that has files in that format.
				representation = getRepresentationForFiles(context, Instance, "6");
			}

			try {
				FileList files_t=null;
				if(representation!=null)
				{

					files_t = representation.getHandlerForADK().getFiles(context, "6");
				}
				// With no representation or no files, nothing is changed.
				if( (files_t!=null) && (!files_t.isEmpty()))
				{
					// Set new thumbnail and update BOM attribute
					setThumbnailAndAssociatedAttributeValue(context, files_t, BOM, imageObj,representation, nameWithoutExtn,routingSlipMap, reporter);
				}
				
			} catch (Exception e) {	
				throw new VPLMIntegException(e);
			}
		}
		else {
		

		String vplmImage="";
		try { 
			// Here the image name comes from Instance, not BOM. A failure, including a null
			// Instance, ends processing silently.
			vplmImage = Instance.getAttributeValue("VPLM Image");
		} catch (Exception e) {
			return;
		}

			int dotPosition = -1;
		String nameWithoutExtn = null;

		if (( null != vplmImage ) && !vplmImage.isEmpty()) {
				dotPosition = vplmImage.indexOf('.');
			if (dotPosition != -1)
			{
				nameWithoutExtn = vplmImage.substring(0, dotPosition);	
			}
		}

		// Get the associated image object
			VPLMBusObject imageObj = null;
		if (nameWithoutExtn!=null)
		{
			// This overload also deletes the holder files whose base name matches, before the new
			// thumbnail is set.
			imageObj = getAssociatedImageObj(context, Instance, routingSlipMap, nameWithoutExtn, reporter);
		}

		// Retrieve the representation files
		List<String> files;
			VPLMBusObject derivedObj = getDerivedObjRepresentation(context,Instance);

			if(derivedObj!=null)
			{
				files = getFilesFromDerivedObjRepresentationBO(context, derivedObj, "6");
			}
			else
			{
				files = getFilesfromRepresentation(context, Instance, "6");
			}

		// Set new thumbnail and update BOM attribute
		setThumbnailAndAssociatedAttributeValue(context, files, BOM, imageObj, nameWithoutExtn,routingSlipMap, reporter);
		}
		VPLMIntegTraceUtil.trace(context, "<<VPLMIntegThumbnailCollaboration.processThumbnail");
	}
	
	/**
	 * This method returns associated image object in Image Holder relation.
	 * @param bom Object whose Image Holder is looked up.
	 * @return Associated image object.
	 */
	private VPLMBusObject getAssociatedImageObj(Context context,VPLMBusObject bom)throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, "VPLMIntegThumbnailCollaboration.getAssociatedImageObj");
		VPLMBusObject imageHolder;

		try
		{
			// Only one holder is returned. If several exist, which one comes first depends on the
			// key set's iteration order.
			Map results=bom.getIngoingRelatedObjects("Image Holder", null, null, null);
			Set<VPLMBusObject> setResults=results.keySet();

			if((setResults != null) && !setResults.isEmpty())
			{
				imageHolder=setResults.iterator().next();
				return imageHolder;
			}
			else 
			{
				return null;
			}
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
	}
	
	/**
	 * This method removes existing associated image files.
	 */
	private void removeFileFromBO(Context context, VPLMBusObject BOMObj,String nameWithoutExtn)throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, ">>VPLMIntegThumbnailCollaboration.removeFileFromImageHolder");
		try{

			Map results=BOMObj.getIngoingRelatedObjects("Image Holder", null, null, null);
			Set<VPLMBusObject> setResults=results.keySet();

			for (VPLMBusObject eachImageHolder : setResults )
			{

				MapList fileList = eachImageHolder.getHandlerForADK().getAllFormatFiles(context);
				Iterator iterator = null;
				Iterator imgIterator= null;
				Map files = null;
				String strfilename = null;
				String fileFormat = null;
				CommonDocument ImgHolderdocItem = new CommonDocument(eachImageHolder.getHandlerForADK());
				ImgHolderdocItem.open(context);
				try {
				iterator = fileList.iterator();
				while(iterator.hasNext())
				{
					files = (Map)iterator.next();
					strfilename = (String)files.get("filename");
					fileFormat = (String)files.get("format");
					// The base name is the text before the first dot. A file name without a dot
					// makes substring throw, and that is rethrown as VPLMIntegException.
					int firstIndex = strfilename.indexOf('.');
					String fileParam = strfilename.substring(0,firstIndex);
					if(fileParam.equals(nameWithoutExtn))
					{
						//Delete file which has same name and format as the file been checked-in,
						//before executing checkin command.
						if(eachImageHolder.getHandlerForADK().checkAccess(context,(short)2))
						{
							ImgHolderdocItem.deleteFile(context,strfilename,fileFormat);
						}
					}
				}
				} finally {
					ImgHolderdocItem.close(context);
				}
			}
		}
		catch (Exception exp) {
			exp.printStackTrace();
			throw new VPLMIntegException(exp);
		}
		VPLMIntegTraceUtil.trace(context, "<<VPLMIntegThumbnailCollaboration.removeFileFromImageHolder");
	}
	
	/**
	 * This method finds the derived object representation of the given object.
	 * @return the last matching representation, or null.
	 */
	private VPLMBusObject getDerivedObjRepresentation(Context				context,
			VPLMBusObject vplmGUID) throws VPLMIntegException {

		VPLMBusObject objRetVal = null;

		if ((vplmGUID != null)) {
			// This matches representations whose derived-of attribute equals the instance's
			// physical id. The loop keeps the last one returned by the query.
			Iterator iter = VPLMBusObject.findObjects(context,IRPCNaming.TYPE_PLMDERIVED_OBJ_REPRESENTATION, null, null, null,VPLMIntegrationConstants.SEL_ATT_VPM_REP_DERIVED_OF + " == " +  "const'" + vplmGUID.getIdPhysical() + "'", true).iterator();
			while(iter.hasNext())
			{
				objRetVal = (VPLMBusObject) iter.next();
			}

		}
		return objRetVal;
	}
	
	/**
	 * Find the occurrence representation for which files are present.
	 * @param context Context Object.
	 * @param PLMInstBO Physical Product/Instance BusObject
	 * @param strFormatString String type 'on which files are to be projected/tdv'
	 * @return VPLMBusObject Occurrence Representation of after which Representation files are to projected
	 * @ingroup Main
	 * @throws VPLMIntegException If an error occurs when processing collaboration
	 */
	private final VPLMBusObject getRepresentationForFiles(Context				context,
			VPLMBusObject		PLMInstBO,
			String				strFormatString) throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, "VPLMIntegThumbnailCollaboration.getRepresentationForFiles");
		VPLMBusObject representation = null;
		try {
			if(PLMInstBO != null)
			{
				// The first representation with files in the requested format wins. The order
				// comes from the key set.
				Map mapRepRefInfo = PLMInstBO.getOutgoingRelatedObjects(IRPCNaming.REL_PLMINSTANCE, null, IRPCNaming.TYPE_VPM_REP_REF, null);
				int sizeReps = mapRepRefInfo.size();
				VPLMIntegTraceUtil.trace(context,"# Reps:  "+ sizeReps);
				Iterator<VPLMBusObject> iteRepInfo = mapRepRefInfo.keySet().iterator();
				//now get all the files from this representation
				while(iteRepInfo.hasNext())
				{
					VPLMBusObject currentRepInfo = iteRepInfo.next();	
					VPLMIntegTraceUtil.trace(context,"Rep info: "+ currentRepInfo + " " +  currentRepInfo.toString());
					FileList files = currentRepInfo.getHandlerForADK().getFiles(context, strFormatString);
					if(!files.isEmpty())
					{
						representation= currentRepInfo;
						break;
					}
				}
			}
			VPLMIntegTraceUtil.trace(context, "VPLMIntegThumbnailCollaboration.getRepresentationForFiles");
			return  representation;
		} catch (Exception e) {	
			throw new VPLMIntegException(e);
		}
	}
	
    /**
     * This method associates thumbnail image to the BOM object, using Image Manager method
     * and under Image Holder, its primary image is updated if last primary thumbnails are updated.
     * The update is skipped when the stored checksum of the current VPLM image matches the new thumbnail.
     * @param files Thumbnail files of the representation.
     * @param BOMObj Bus Object of object.
     * @param imageObj Image Holder BusObject.
     * @param PLMInstance Representation holding the thumbnail files.
     * @param nameWithoutExtn Without Extension
     *  of BOM Object Physical Name.
     */
	private void setThumbnailAndAssociatedAttributeValue(Context context, FileList files, VPLMBusObject BOMObj, VPLMBusObject imageObj, VPLMBusObject PLMInstance, String nameWithoutExtn,Map routingSlipMap, VPLMIntegrationReporter reporter) throws VPLMIntegException	{
		
		VPLMIntegTraceUtil.trace(context, ">>VPLMIntegThumbnailCollaboration.setThumbnailAndAssociatedAttributeValue");
		try
		{
			if(!(files == null || files.isEmpty())) {
				// Released parts without this access are skipped, with a trace only and no report
				// message.
				if(MatrixUtil.isReleasedPart(context, BOMObj) && !BOMObj.getHandlerForADK().checkAccess(context,(short)1)){
					// skip thumbnail processing on released parts if the user has no modify access
					VPLMIntegTraceUtil.trace(context,"[VPLMIntegThumbnailCollaboration] Thumbnail processing skipped: "+ context.getUser()+" has no modify access to " + BOMObj.toString());
				} else {
				// Only the first file of the list is used as the thumbnail.
				File fNext = (File) files.iterator().next();


				String NComparefileName = null;
				String vplmImage = "";
				vplmImage = BOMObj.getAttributeValue("VPLM Image");
				String  VPLMImageChanksum= "";
				String OPtempPath = null;

				if(imageObj!=null)
				{
					FileList imgfiles  = null;
					imgfiles = imageObj.getHandlerForADK().getFiles(context, DomainConstants.FORMAT_GENERIC);
					VPLMIntegTraceUtil.trace(context,"[VPLMIntegThumbnailCollaboration] VPLM image of  "+ BOMObj + ":" + vplmImage);
					VPLMIntegTraceUtil.trace(context,"[VPLMIntegThumbnailCollaboration] Image holder "+ imageObj+" files: " + imgfiles.toString() );
					FileItr itrIMG = new FileItr(imgfiles);
					while (itrIMG.next()) {
						File fNextIMG  = itrIMG.obj();
						NComparefileName = fNextIMG.getName();	
						// The match is exact on the full file name, extension included, against
						// the VPLM Image attribute.
						if (vplmImage.equals(NComparefileName)) {
							VPLMImageChanksum = getMD5Checksum(context, imageObj ,NComparefileName,  DomainConstants.FORMAT_GENERIC);
							break;
						}
					}
					// An empty checksum means the current image was not found on the holder, so
					// the update below goes ahead.
					if(VPLMImageChanksum.isEmpty())
					{
						VPLMIntegTraceUtil.trace(context,"[VPLMIntegThumbnailCollaboration] BOM image" +vplmImage + " is missing in Image Holder object files : " + imgfiles.toString() + "");
					}
				}

				// This compares the checksums stored in the database for the holder's current
				// image and for the representation's first file.
				if(!(VPLMImageChanksum .isEmpty()) && (VPLMImageChanksum.contains(getMD5Checksum(context, PLMInstance , fNext.getName(),  "6") )))	{
					VPLMIntegTraceUtil.trace(context,"[VPLMIntegThumbnailCollaboration] No update required: The new thumbnail image "+fNext.getName() + " matches VPLM image: " +vplmImage +"");
				} else { 
						FileList fileslist = new FileList();
						fileslist.add(fNext);
						String fileName = null;
						OPtempPath = null;
						// Only the single chosen file is projected, so exactly one temporary path
						// is expected back.
						List<String> OPFiles = MatrixUtil.projectFormatToTempFiles(context, PLMInstance, "6", fileslist);

					OPtempPath =  OPFiles.get(0);
				    // The name is cut at the platform separator first. If that separator is
				    // absent, as in "D:/tmp/img.jpg" on Windows, the name equals the whole path,
				    // so the cut is redone at '/', giving "img.jpg".
				    fileName = OPtempPath.substring(OPtempPath.lastIndexOf(java.io.File.separatorChar)+1);
					if(fileName.length() == OPtempPath.length()){
						fileName = OPtempPath.substring(OPtempPath.lastIndexOf('/')+1);
					}

				// Old files sharing the previous base name are removed first. The new file is
				// associated after that.
				if (( null != imageObj)) {
					removeFileFromBO(context, BOMObj,nameWithoutExtn);
				}
				associateImageUsingImageManager(context,BOMObj,"1",DomainConstants.FORMAT_GENERIC,fileName,"image",routingSlipMap,reporter);

					if (( null != imageObj)) {
							String priImg = imageObj.getAttributeValue(DomainObject.ATTRIBUTE_PRIMARY_IMAGE);
							// The primary image is repointed only when it was the previous VPLM
							// image. A primary image name without a dot is compared whole.
							int priDot = priImg.indexOf('.');
							String nameWithoutExtnPRI = (priDot != -1) ? priImg.substring(0, priDot) : priImg;
							if ( (null !=nameWithoutExtn) && nameWithoutExtnPRI.equals(nameWithoutExtn))
							{
								imageObj.setAttributeValue(DomainObject.ATTRIBUTE_PRIMARY_IMAGE, fileName);
							}
						}
					// Recording the new name means the next run compares against this thumbnail.
					BOMObj.setAttributeValue("VPLM Image", fileName);
					}
				}
			}
		} catch (Exception e) {		
			throw new VPLMIntegException(e);
		}
		VPLMIntegTraceUtil.trace(context, "<<VPLMIntegThumbnailCollaboration.setThumbnailAndAssociatedAttributeValue");
	}
	
	/**
	 * This api associates an image to the object using the Image Manager program
	 * and reports the successful update.
	 * @param busObjIntSyst Object with which
	 *  image needs to be associated.
	 * @param noOfFiles Number of files on which
	 * image needs to be associated.
	 * @param format Format of the files.
	 * @param imgfileName Name of the image file.
	 */
	private final void associateImageUsingImageManager(Context context,VPLMBusObject busObjIntSyst, String noOfFiles, String format,String imgfileName, String objectAction, Map routingSlipMap, VPLMIntegrationReporter reporter) throws VPLMIntegException
	{
		VPLMIntegTraceUtil.trace(context, "VPLMIntegThumbnailCollaboration.associateImageUsingImageManager");
		try {
			Map programMap = new HashMap();
			// The keys ending in 0 describe the single file announced by noOfFiles. Both callers
			// pass "1".
			programMap.put("objectId", busObjIntSyst.getIdForADK());
			programMap.put("noOfFiles", noOfFiles );
			programMap.put("format0",format);
			programMap.put("fileName0",imgfileName);
			programMap.put("objectAction",objectAction);

			String[] methodargs = JPO.packArgs(programMap);

			VPLMIntegTraceUtil.trace(context,"sl.firstElement(): "+imgfileName);

			Map initData = (Map)JPO.invoke(context, "emxImageManager", null,"associateImage", methodargs,Map.class);

			// The success message is added only after the program call returned without an
			// exception.
			reporter.addMessageToReport(context, routingSlipMap, "emxVPLMSynchroStringResource", "emxVPLMSynchro.Success.UpdateThumbnailSuccessful", new Object[]{busObjIntSyst});
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
		VPLMIntegTraceUtil.trace(context, "VPLMIntegThumbnailCollaboration.associateImageUsingImageManager");
	}
	
	/**
	 * Returns the checksum stored in the database for the named file of the given format.
	 * @param filename Name of the file.
	 * @param columnName Format of the file.
	 * @return the checksum, or an empty string if the file is not found.
	 */
	
	private final String getMD5Checksum (Context context, VPLMBusObject plmBO, String filename ,String columnName  )throws VPLMIntegException {
	
		String md5 = "";
		// Names and checksums are fetched in two separate selects and paired by position. For
		// example, names "a.jpg|b.jpg" with checksums "x|y" give "y" for "b.jpg". If the counts
		// differ, if no name matches, or if plmBO is null, "" is returned.
		String strSelect = "format["+columnName+"].file.name";
		if(plmBO != null )
		{
			String serverPath = plmBO.getIdForADK();
			try	{
	
			String cmd ="print bus $1 select $2 dump $3;";
			String result = MqlUtil.mqlCommand(context,cmd, true , new String[]{serverPath,strSelect, "|"});
			
			if((result != null) && (result.split("\\|").length>0))
			{
				String strSelectFormat = "format["+columnName+"].file.checksum";
				String result1 = MqlUtil.mqlCommand(context,cmd, true , new String[]{serverPath,strSelectFormat, "|" });
				
				
					if(( result1 != null) && (result.split("\\|").length==result1.split("\\|").length) )
					{
						for (int i=0; i<result.split("\\|").length; i++) {
							if (filename .equals(result.split("\\|")[i])) {
									return result1.split("\\|")[i];
								}
						}
					}
				}
			}
			catch (Exception e)
			{
				throw new VPLMIntegException(e);
			}
		}
		return md5;
		
	}

	/**
     * This method returns associated image object in Image Holder relation,
     * removing its files named like the given name when the user has modify access.
     * @param bom Object whose Image Holder is looked up.
     * @param nameWithoutExtn Name of the files to remove, without extension.
     * @return Associated image object.
     */
    @Deprecated
    private VPLMBusObject getAssociatedImageObj(Context context,VPLMBusObject bom ,Map routingSlipMap, String nameWithoutExtn, VPLMIntegrationReporter reporter)
    {
        VPLMIntegTraceUtil.trace(context, "VPLMIntegThumbnailCollaboration.getAssociatedImageObj");
        String emxVPLMIntegStringResourceFileId = "emxVPLMSynchroStringResource";
        try{
			Map results = bom.getIngoingRelatedObjects("Image Holder", null, null, null);
			Set<VPLMBusObject> setResults = results.keySet();

            for (VPLMBusObject eachImageHolder : setResults)
            {
                MapList fileList = eachImageHolder.getHandlerForADK().getAllFormatFiles(context);
                CommonDocument ImgHolderdocItem = new CommonDocument(eachImageHolder.getHandlerForADK());
                ImgHolderdocItem.open(context);
                try {
                // index limits the access warning to one report per holder.
                int index =0;
                for (Iterator i = fileList.iterator(); i.hasNext(); )
                {
                    Map files = (Map)i.next();
                    String strfilename = (String)files.get("filename");
                    String fileFormat = (String)files.get("format");
                    String fileParam = strfilename.substring(0, strfilename.indexOf('.'));
                    if (eachImageHolder.getHandlerForADK().checkAccess(context, (short)2))
                    {
                        //Delete file which has same name and format as the file been checked-in,
                        //before executing checkin command.
                        if (fileParam.equals(nameWithoutExtn))
                        {
                            ImgHolderdocItem.deleteFile(context, strfilename, fileFormat);
                         }
                    }
                    else if (index == 0)
                    {
                    	reporter.addMessageToReport(context,routingSlipMap,emxVPLMIntegStringResourceFileId, "emxVPLMSynchro.Warning.CouldNotUpdateThumbnail",new Object[]{bom});
                        index++;
                    }
                }
                } finally {
                    ImgHolderdocItem.close(context);
                }
                // Only the first holder in iteration order is processed and returned.
                return eachImageHolder;
            }
        }
        catch (MatrixException mexp1)
        {
        	mexp1.printStackTrace();
        }
        catch (Exception exp)
        {
        	exp.printStackTrace();
        }
        VPLMIntegTraceUtil.trace(context, "VPLMIntegThumbnailCollaboration.getAssociatedImageObj");
        return null;
    }

    @Deprecated
    private List<String> getFilesFromDerivedObjRepresentationBO(Context context, VPLMBusObject derivedobjRep,String format)	throws VPLMIntegException {
    	try	{
    		List<String> allFiles = new ArrayList<String>();
    		FileList files = derivedobjRep.getHandlerForADK().getFiles(context, format);
    		if(files!=null && !files.isEmpty())
    		{
				allFiles.addAll(MatrixUtil.projectFormatToTempFiles(context,derivedobjRep,"6",files));
    		}
    		return allFiles;
    	} catch (MatrixException e)	{
    		throw new VPLMIntegException(e);
    	}
	}
	
	/**
	 * This method finds associated files on the first representation that has files
	 * @param strFormatString type of file
	 * @return List of temporary file paths
	 * @ingroup Main
	 * @throws VPLMIntegException If an error occurs when processing collaboration
	 */
	@Deprecated
	private final List<String> getFilesfromRepresentation(Context				context,
			VPLMBusObject		PLMInstBO,
			String				strFormatString) throws VPLMIntegException
			{
		VPLMIntegTraceUtil.trace(context, "VPLMIntegThumbnailCollaboration.getFilesfromRepresentation");

		try {
			List<String> allFiles = new ArrayList<String>();
			if(PLMInstBO != null)
			{
				Map mapRepRefInfo = PLMInstBO.getOutgoingRelatedObjects(IRPCNaming.REL_PLMINSTANCE, null, IRPCNaming.TYPE_VPM_REP_REF, null);
				int sizeReps = mapRepRefInfo.size();
				VPLMIntegTraceUtil.trace(context,"# Reps:  "+ sizeReps);
				Iterator<VPLMBusObject> iteRepInfo = mapRepRefInfo.keySet().iterator();
				//now get all the files from this representation
				while(iteRepInfo.hasNext())
				{
					VPLMBusObject currentRepInfo = iteRepInfo.next();	
					VPLMIntegTraceUtil.trace(context,"Rep info: "+ currentRepInfo + " " +  currentRepInfo.toString());

					FileList files = currentRepInfo.getHandlerForADK().getFiles(context, strFormatString);
					VPLMIntegTraceUtil.trace(context,"# files: "+ files.size());
					if(!files.isEmpty())
					{
						allFiles.addAll(MatrixUtil.projectFormatToTempFiles(context,currentRepInfo,"6",files));
						break;
					}
				}
			}
			VPLMIntegTraceUtil.trace(context, "VPLMIntegThumbnailCollaboration.getFilesfromRepresentation");
			return  allFiles;
		} catch (Exception e) {	
			throw new VPLMIntegException(e);
		}
	}

	/**
	 * Associates the first thumbnail file to the BOM object when it differs from the current VPLM image,
	 * then updates the primary image of the Image Holder and the VPLM image attribute.
	 * @param thumbnailFiles List of temporary thumbnail file paths.
	 * @param BOMObj Bus Object of object.
	 * @param imageObj Image Holder BusObject.
	 * @param nameWithoutExtn Name of the previous image, without extension.
	 */
	@Deprecated
	private void setThumbnailAndAssociatedAttributeValue(Context context, List<String> thumbnailFiles, VPLMBusObject BOMObj, VPLMBusObject imageObj, String nameWithoutExtn, Map routingSlipMap, VPLMIntegrationReporter reporter) throws VPLMIntegException {

		VPLMIntegTraceUtil.trace(context, "VPLMIntegThumbnailCollaboration.setThumbnailAndAssociatedAttributeValue");
		try
		{
			if(!thumbnailFiles.isEmpty()) {
				String serverPath = thumbnailFiles.get(0);
				// The path is split on '/' only. The folder is used to find the previous image
				// next to the new temporary file.
				String fileName = serverPath.substring(serverPath.lastIndexOf('/')+1);
				String folderPath = serverPath.substring(0, serverPath.lastIndexOf('/')+1);
				String vplmImage = BOMObj.getAttributeValue("VPLM Image");
				// An empty VPLM Image always triggers an update. Otherwise the local MD5 of the
				// previous image in the same folder is compared with the new file's MD5. A missing
				// file hashes to "".
				if(vplmImage.length() == 0 || !getMD5Checksum(folderPath + vplmImage).equals(getMD5Checksum(serverPath))) {
					associateImageUsingImageManager(context,BOMObj,"1","generic",fileName,"image",routingSlipMap,reporter);
					if (null != imageObj) {
						String priImg = imageObj.getAttributeValue(DomainObject.ATTRIBUTE_PRIMARY_IMAGE);
						int priDot = priImg.indexOf('.');
						String nameWithoutExtnPRI = (priDot != -1) ? priImg.substring(0, priDot) : priImg;
						// The primary image and the VPLM Image attribute are written only when the
						// access check passes on the respective object.
						if ((null != nameWithoutExtn) && nameWithoutExtnPRI.equals(nameWithoutExtn) && imageObj.getHandlerForADK().checkAccess(context,(short)1))
						{
							imageObj.setAttributeValue(DomainObject.ATTRIBUTE_PRIMARY_IMAGE, fileName);
						}
					}
					if (BOMObj.getHandlerForADK().checkAccess(context,(short)1))
					{
						BOMObj.setAttributeValue("VPLM Image", fileName);
					}
				}
			}
		} catch (Exception e) {
			throw new VPLMIntegException(e);
		}
		VPLMIntegTraceUtil.trace(context, "VPLMIntegThumbnailCollaboration.setThumbnailAndAssociatedAttributeValue");
	}

	@Deprecated
	private final String getMD5Checksum (String filename )throws Exception {
		
		byte[] b = createChecksum(filename);
		String result = "";
		for (int i=0; i < b.length; i++) {
			// Adding 0x100 and dropping the first character keeps a leading zero. Byte 0x0a gives
			// "10a", then "0a", so each byte yields exactly two hex digits.
			result +=
				Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		return result;
	}

	@Deprecated
	private final byte[] createChecksum (String filename) throws Exception {
		java.io.File file = new java.io.File(filename);
		boolean exists = file.exists() || file.isDirectory();
		// A missing file yields an empty digest, which getMD5Checksum turns into "".
		byte [] digest = new byte[0];;
			if(exists)
			{
				InputStream fis =  new FileInputStream(filename);
				
				byte[] buffer = new byte[1024];
				MessageDigest complete = MessageDigest.getInstance("MD5");
				int numRead;
				// Reading stops only at -1. Zero-length reads add nothing to the digest.
				do {
					numRead = fis.read(buffer);
					if (numRead > 0) {
						complete.update(buffer, 0, numRead);
					}
				} while (numRead != -1);
				fis.close();
			
				digest = complete.digest();
			}
			
		return digest;
} 
		
}

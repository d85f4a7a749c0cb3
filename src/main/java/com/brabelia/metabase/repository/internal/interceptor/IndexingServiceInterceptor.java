/*
 * Runs the intercepted repository call first and then, for methods that InvocationHelper marks as
 * needing indexing, builds an indexing request from the stored content and sends it through an
 * indexing service proxy that is created on first use. Model files (item types 0, 1, 2, 8 and 9)
 * are sent with their parsed XMI header, and .xsd content is first transformed to an XMI stream.
 * For a .vdb path, the manifest model is pulled out of the zip and sent in place of the whole
 * file. Content is staged through temporary files so the header reader and ZipFile can read from
 * disk, and finally blocks delete those files. Exceptions raised while indexing are logged and do
 * not replace the repository result, which invoke returns to its caller.
 */
package com.brabelia.metabase.repository.internal.interceptor;

import com.brabelia.core.id.IDGenerator;
import com.brabelia.core.proxy.SecurityContext;
import com.brabelia.core.proxy.SecurityContextFactory;
import com.brabelia.core.proxy.ServiceInterceptor;
import com.brabelia.core.proxy.ServiceInvocation;
import com.brabelia.core.util.ArgCheck;
import com.brabelia.core.util.FileUtil;
import com.brabelia.core.util.FileUtils;
import com.brabelia.internal.core.xml.xmi.XMIHeader;
import com.brabelia.internal.core.xml.xmi.XMIHeaderReader;
import com.brabelia.metabase.repository.RepositoryPlugin;
import com.brabelia.metabase.repository.api.BufferedInputStreamWrapper;
import com.brabelia.metabase.repository.api.RepositoryCheckinResultStruct;
import com.brabelia.metabase.repository.api.RepositoryResultStruct;
import com.brabelia.metabase.repository.internal.util.BufferedInputStreamWrapperImpl;
import com.brabelia.metabase.repository.internal.util.InvocationHelper;
import com.brabelia.metabase.repository.internal.util.XsdToXmiUtil;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;
import com.brabelia.metamodels.db.platform.service.IndexingServiceProxy;
import com.brabelia.metamodels.db.platform.service.IndexingServiceProxyHelper;
import com.brabelia.platform.service.api.exception.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;

/**
 * This ServiceInterceptor is used to trigger the indexing service after the intercepted
 * repository method has executed. The stored model file (or, for a VDB, its manifest model)
 * is wrapped into an indexing request and sent to the indexing service.
 */
public class IndexingServiceInterceptor implements ServiceInterceptor {
	
    /**
     * Shared prefix for every temporary file made here: the staged zip, the extracted manifest and
     * the header scratch file.
     */
    private static final String TEMP_FILE_PREFFIX = "mmindexer"; //$NON-NLS-1$

    private static final String VDB_EXTENSION = ".vdb"; //$NON-NLS-1$
	private static final String XSD_EXTENSION = ".xsd"; //$NON-NLS-1$
    
    /**
     * Exact zip entry name looked up inside the VDB archive; if no entry has this name, nothing is
     * indexed.
     */
    private static final String MANIFEST_MODEL_NAME = "BrabeLia-VdbManifestModel.xmi"; //$NON-NLS-1$
    public static final String METABASE_PATH_DELIMITER = "/"; //$NON-NLS-1$
    
    /**
     * Called once per request in IndexingServiceRequest.initialize to fill in the user name.
     */
    private final SecurityContextFactory securityContextFactory;
    /**
     * Created lazily by getIndexingProxyService and reused by later invocations.
     */
    private IndexingServiceProxy indexingProxyService;
    
	public IndexingServiceInterceptor(SecurityContextFactory securityContextFactory) {
		// Rejected up front because each request dereferences the factory only later, inside
		// initialize.
		ArgCheck.isNotNull(securityContextFactory);
		this.securityContextFactory = securityContextFactory;
	}
	
    /** 
     * @see com.brabelia.core.proxy.ServiceInterceptor#invoke(com.brabelia.core.proxy.ServiceInvocation)
     */
    public Object invoke(final ServiceInvocation invocation) throws Throwable {

		// Invoke the real Service and get the result
		// this will happen whether or not the indexing service is available
		// so that it does not impact the repository functioning
		Object result = invocation.invokeNext();
		
		// Post Invocation Processing
		if(InvocationHelper.requiresIndexing(invocation.getMethodName())) {
			// Everything after invokeNext sits in this try, so a failure while indexing is logged
			// by the catch below instead of reaching the caller.
			try {
				RepositoryResultStruct repositoryResultStruct = null;
 
				// checkin has a different return type as opposed to other create/update methods
				if("checkin".equals(invocation.getMethodName())) { //$NON-NLS-1$
					// checkin wraps the same RepositoryResultStruct inside its result field, so
					// both branches end with the same struct.
					RepositoryCheckinResultStruct checkinResultStruct = (RepositoryCheckinResultStruct)result;
					repositoryResultStruct = checkinResultStruct.result;
				} else {
					repositoryResultStruct = (RepositoryResultStruct)result;
				}
				
				// Only do additional processing on known model types
				int itemType = repositoryResultStruct.itemType;
				// The branch is chosen by item type first. A model type takes the model branch
				// even when the path ends in .vdb, so the VDB branch runs only for other item
				// types.
				boolean isModelFile = isModelFile(itemType);

				byte[] bytes = InvocationHelper.getContent(invocation);
				// Parsing goes through a temp file. The header is null when there is no content or
				// parsing failed; the request then leaves modelUri null.
				XMIHeader header =  bytes == null ? null :getHeader(bytes);
				String path = InvocationHelper.getPath(invocation);
				// endsWith is case-sensitive, so a path ending in ".VDB" is not treated as a VDB.
				boolean isVDB = path.endsWith(VDB_EXTENSION);
				boolean isXSD = path.endsWith(XSD_EXTENSION);
			
				// Create the request to send to the indexing service
				if(isModelFile) {
					if (isXSD) {
						// The name comes from pathToName, so "/models/Parts.xsd" becomes "Parts".
						BufferedInputStreamWrapper rawXSDbis = new BufferedInputStreamWrapperImpl(bytes, pathToName(path));
						InputStream rawXSD = rawXSDbis.getInputStream();
						BufferedInputStreamWrapper bisw = null;
						
						if (rawXSD != null) {
							// Make sure the resourcePath starts with a '/'
							String resourcePath = repositoryResultStruct.resourcePath;
							// For example, "models/Parts.xsd" becomes "/models/Parts.xsd". That
							// one string is then used for both URIs and the path argument.
							if (!resourcePath.trim().startsWith("/")){ //$NON-NLS-1$
								resourcePath = "/"+resourcePath; //$NON-NLS-1$
							}
							InputStream xmiXSD = XsdToXmiUtil.transformXsdToXmiStream(rawXSD, 
											                                          URI.createURI(resourcePath),
																                      URI.createURI(resourcePath),
																	                  resourcePath);
							
							bisw = new BufferedInputStreamWrapperImpl(xmiXSD, pathToName(path));
						} else {
							// just pass the raw one
							bisw = rawXSDbis;
						}
						IndexingServiceModelActionRequest isr = new IndexingServiceRequest(invocation, bisw, header, repositoryResultStruct);
						getIndexingProxyService().send(isr, null, null);

					} else {
						// Just treat as a regular model
						BufferedInputStreamWrapper bisw = new BufferedInputStreamWrapperImpl(bytes, pathToName(path));
						IndexingServiceModelActionRequest isr = new IndexingServiceRequest(invocation, bisw, header, repositoryResultStruct);
						getIndexingProxyService().send(isr, null, null);
					}

				} else if(isVDB) { // check if vdb
					// In the case of a VirtualDatabase we have to extract the manifestModel from the vdb content
					// and send that
					File tempZip = null;
					File tmp = null;
					FileOutputStream os = null;
					InputStream is = null;  
					ZipFile vdb = null;  
					// We must extract the vdb from the content.
					try {
						// When bytes is null or empty, extraction is skipped and the request goes
						// out with this null or zero-length content and a null header.
						byte[] content = bytes == null ? null : new byte[bytes.length];
						XMIHeader vdbHeader = null;
						
						if (bytes != null && bytes.length > 0) {
							// Create a temp file for the zip file
							tempZip = File.createTempFile(TEMP_FILE_PREFFIX, ".zip"); //$NON-NLS-1$
					        // ZipFile reads from a file, so the in-memory VDB bytes are first
					        // written to a temporary .zip.
					        os = new FileOutputStream( tempZip );
					        os.write( bytes );
					        os.close();
							
							vdb = new ZipFile( tempZip.getPath() );
				            ZipEntry manifest = vdb.getEntry( MANIFEST_MODEL_NAME );  

							if (manifest == null) {  //error
								String msg = RepositoryPlugin.Util.getString("IndexingServiceInterceptor.Unable_to_retrieve_manifest_from_VDB_for_indexing_{0}_1", path); //$NON-NLS-1$
								RepositoryPlugin.Util.log(IStatus.INFO, msg);
								// Returning here still runs the finally block below, so the temp
								// zip is closed and deleted and no request is sent.
								return result;
							} 

							// create a temp file for the manifest model
							tmp = File.createTempFile(TEMP_FILE_PREFFIX, null);
							is = vdb.getInputStream(manifest);
							FileUtils.write( is, tmp );
							is.close();
							
							//create XMIHeader
							XMIHeaderReader reader = new XMIHeaderReader();
							// The reader works on the extracted temp copy of the manifest, not on
							// the zip entry stream.
							vdbHeader = reader.read( tmp ); 
							if (vdbHeader == null)  { //error
								String msg = RepositoryPlugin.Util.getString("IndexingServiceInterceptor.Unable_to_retrieve_XmiHeader_for_vdb_manifest_model_for_indexing_{0}_1"); //$NON-NLS-1$
								RepositoryPlugin.Util.log(IStatus.INFO, msg);
								return result;
							} 
							
							// read the manifest model content
							FileUtil fileUtil = new FileUtil( tmp.getPath() );
							// The manifest bytes replace the VDB content, so the request carries
							// the manifest while its name still comes from the .vdb path.
							content = fileUtil.readBytesSafe();
						}
						BufferedInputStreamWrapper bisw = new BufferedInputStreamWrapperImpl(content, pathToName(path));
						IndexingServiceModelActionRequest isr = new IndexingServiceRequest(invocation, bisw, vdbHeader, repositoryResultStruct);
						
						getIndexingProxyService().send(isr, null, null);
					} catch(Exception e) {
						String msg = RepositoryPlugin.Util.getString("IndexingServiceInterceptor.Unexpected_exception_indexing_vdb_1"); //$NON-NLS-1$
						RepositoryPlugin.Util.log(IStatus.ERROR, e, msg);
						return result;
					} finally {
						if(os!=null) {
							try { os.close(); } catch(IOException ioe) {}
						}
						if(is!=null) { 
							try { is.close(); } catch(IOException ioe) {}
						}
						if(vdb!=null) {
							vdb.close();
						}
						if( tempZip != null && tempZip.exists() ) {
							tempZip.delete();
						}		
						if( tmp != null && tmp.exists() ) {
							tmp.delete();
						}		
					}
				} else {  // Not a model that will get shredden.
					// Neither a model type nor a .vdb path, so no request is sent.
					return result;
				}
			} catch(Exception e) {
				String msg = RepositoryPlugin.Util.getString("IndexingServiceInterceptor.Error_sending_message_to_Indexing_Service_1"); //$NON-NLS-1$
				RepositoryPlugin.Util.log(IStatus.ERROR, e, msg);
			}
		}

		return result;
	}

    // Types of models that will be shredden.
	private boolean isModelFile(int itemType) {
		// Only item types 0, 1, 2, 8 and 9 count as model files; any other value falls to the VDB
		// or skip branches.
		switch (itemType) {
			case 0:
				return true;
			case 1:
				return true;
			case 2:
				return true;
            case 8:
                return true;
            case 9:
                return true;
			default:
				return false;
		}
	}

	/**
	 * Strips the directory and the last extension: "/a/b/Model.v1.xmi" gives "Model.v1", "README"
	 * stays "README", and ".hidden" gives an empty string.
	 */
	private String pathToName(String path) {
		File tmp = new File(path);
		
		String fileName = tmp.getName();
		int index= fileName.lastIndexOf("."); //$NON-NLS-1$
		if (index == -1){
			return fileName;
		} else {
			return fileName.substring(0, index);
		}

	}	
	// get the XMIHeader by getting the contents of the file and parsing it
	private XMIHeader getHeader(byte[] bytes){
		File temp = null;
		FileOutputStream os = null;
		try {
			// On any exception the error is logged and null is returned. The temp file is deleted
			// in finally, even after the successful return.
			temp = File.createTempFile(TEMP_FILE_PREFFIX, null);
	        os = new FileOutputStream( temp );
	        os.write( bytes );
	        
	        XMIHeaderReader reader = new XMIHeaderReader();
			return reader.read( temp ); 

		} catch(Exception e) {
			String msg = RepositoryPlugin.Util.getString("IndexingServiceInterceptor.Error_creating_temp_file_during_IndexServiceInterceptor_processing___{0}__1"); //$NON-NLS-1$
			RepositoryPlugin.Util.log(IStatus.ERROR, e, msg);
		} finally {
			if(os!=null){
				try { os.close(); } catch(IOException ioe) {}
			}
			if( temp != null && temp.exists() ) {
				temp.delete();
			}			
		}
		return null; // the caller must be ready to handle a null value
	}
	
	private IndexingServiceProxy getIndexingProxyService(){
		if (indexingProxyService == null){
			try {
				// If creating the proxy throws, the field stays null and the next call retries.
				// The null returned makes send fail inside invoke's try, where the failure is
				// logged.
				indexingProxyService = IndexingServiceProxyHelper.getModelShredderServiceProxy("ROUND_ROBIN_LOCAL_SELECTION_POLICY"); //$NON-NLS-1$
				indexingProxyService.connect();
			} catch(ServiceException e) {
				String msg = RepositoryPlugin.Util.getString("IndexingServiceInterceptor.Error_initializing_indexing_service_proxy_1"); //$NON-NLS-1$
				RepositoryPlugin.Util.log(IStatus.ERROR, e, msg);
			}
		}
		return indexingProxyService;
	}
	
	/**
	 * Snapshot of one indexing request. Apart from the stream wrapper, every field is filled once
	 * by initialize, and getModelName reuses the wrapper's file name.
	 */
	private class IndexingServiceRequest implements IndexingServiceModelActionRequest {
		private final BufferedInputStreamWrapper bisw;
		private int commandType;
		private Object modelID;
		private String modelVersion;
		private String modelUri;
		private String userName;
		private String modelRepositoryPath;
		
		public IndexingServiceRequest(ServiceInvocation invocation, BufferedInputStreamWrapper bisw, XMIHeader header, RepositoryResultStruct repositoryResultStruct) {
			this.bisw = bisw;
			initialize(invocation, header, repositoryResultStruct);
		}
		
	    public Object getModelID() {
        	return this.modelID;
        }
	    public String getModelName() {
	    	return this.bisw.getFileName();
	    }
	    public BufferedInputStreamWrapper getModelStream() {
	    	return this.bisw;
	    }
	    public String getModelURI() {
	    	return this.modelUri;
	    }
	    public String getUserName() {
	    	return this.userName;
	    }
        public String getModelVersion() {
        	return this.modelVersion;
        }
        public int getCommandType() {
        	return this.commandType;
        }
        public String getCommandTypeString() {
	    	// getCommandType indexes the interface's MESSAGE_TYPE_NAMES. Methods other than add,
	    	// checkin and remove leave commandType at 0, the same value as add.
	    	return MESSAGE_TYPE_NAMES[getCommandType()];
        }

        public String getModelRepositoryPath() {
        	return this.modelRepositoryPath;
        }

		private void initialize(ServiceInvocation invocation,
								XMIHeader header,
								RepositoryResultStruct repositoryResultStruct) {
			try {
				// cmd type
				String methodName = invocation.getMethodName();
				// Mapping used here: add is 0, remove is 1 and checkin is 2.
				if(methodName.equals("add")) { //$NON-NLS-1$
					this.commandType = 0;
				} else if(methodName.equals("checkin")) { //$NON-NLS-1$
					this.commandType = 2;
				} else if(methodName.equals("remove")) { //$NON-NLS-1$
					this.commandType = 1;
				}
				
				// uuid
				this.modelID = IDGenerator.getInstance().stringToObject(repositoryResultStruct.uuid);
				
				// version
				this.modelVersion = repositoryResultStruct.version;
				
				// header
				if(header != null) {
					this.modelUri = header.getPrimaryMetamodelURI();
				}

				// resourcePath
                this.modelRepositoryPath = repositoryResultStruct.resourcePath;
				
				// username
				SecurityContext securityContext = securityContextFactory.create();
				this.userName = securityContext.getUserName();
				
			} catch(Exception e) {
				// A failure partway through leaves every later field unset; for example, a bad
				// uuid leaves version, URI, path and user null. The request is still built and
				// sent.
				String msg = RepositoryPlugin.Util.getString("IndexingServiceInterceptor.Unexpected_exception_initializing_Indexing_Service_Request_on_post_process___1") + e.getMessage(); //$NON-NLS-1$
				RepositoryPlugin.Util.log(IStatus.ERROR, e, msg);
			}
		}
	}
}

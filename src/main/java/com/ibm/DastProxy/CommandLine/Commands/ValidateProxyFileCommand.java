/*
 * Implements the "validate" command, which reports how the chained proxy rules file was parsed. It
 * prints the counts of valid and invalid lines, optionally each of them, and optionally which
 * rules match a test URL. The converter in ConditionalChainedProxyList parses the file when the
 * option is bound, so execute only reads its two result lists and prints them to standard output.
 * The URL test builds a bare HttpRequest that carries only its URI and runs it through each rule's
 * match. The command always returns EXIT.
 */
package com.ibm.DastProxy.CommandLine.Commands;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.ibm.DastProxy.CommandLine.CmdStateEnum;
import com.ibm.DastProxy.CommandLine.ICommand;
import com.ibm.DastProxy.CommandLine.Members.ConditionalChainedProxyList;
import com.ibm.DastProxy.ConditionalChainedProxy;
import com.ibm.DastProxy.Logger;

import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

import java.net.MalformedURLException;
import java.util.List;

@Parameters(commandDescription = "Validate the proxy configuration file")
public class ValidateProxyFileCommand extends AbstractCommand implements ICommand {
	private static final String TAG = ValidateProxyFileCommand.class.getSimpleName();

	@Parameter(names = { "-chainedProxyFile", "-cpf"}, description = 
		"<file_path> - Sets the path for the chained proxy rules file", validateWith = ConditionalChainedProxyList.class,converter=ConditionalChainedProxyList.class)
	public ConditionalChainedProxyList conditionalChainedProxyList = null;
	
	@Parameter(names = { "-verbose", "-v"}, description = 
			"Triggers a printout of all transformed patterns")
		public boolean verbose = false;

	@Parameter(names = { "-test", "-t"}, description = 
			"<scheme>://<hostname>[:port] - Tests the URL against the chained proxy rules and return all rules that match it")
		public String testHost = null;

	public ValidateProxyFileCommand() {
		super("validate");
	}

	@Override
	public CmdStateEnum execute(CmdStateEnum initialState) {
		super.execute(initialState);

		Logger.logInfo(TAG, "executing Validate command");

		if (conditionalChainedProxyList == null) {
			System.out.println("No proxy configuration file provided.");
		} else {
			
			List<String> errors = conditionalChainedProxyList.getErroneousDefinitions();
			List<ConditionalChainedProxy> ccpl = conditionalChainedProxyList.getConditionalChainedProxyList();
			
			// An empty error list is the only case reported as valid, even if the file yielded no
			// entries; a file containing only comments prints "0 entries processed".
			if (errors.size() == 0) {
				System.out.println("Proxy file is valid - " + conditionalChainedProxyList.getConditionalChainedProxyList().size() + " entries processed");
			} else {
				System.out.println("Proxy file had errors: processed " + ccpl.size() + " valid entries and " + errors.size() + " invalid entries" );
			} 
			
			if (this.verbose) {
				if (ccpl.size() > 0) {
					System.out.println("Valid entries:");
					for (ConditionalChainedProxy conditionalChainedProxy: ccpl) {
						System.out.println("\t" + conditionalChainedProxy.toString());
					}
				}
				if (errors.size() > 0) {
					System.out.println("Invalid entries:");
					for (String error: errors) {
						System.out.println("\t" + error);
					}
				}
			}
			
			if (this.testHost != null) {
				System.out.println("\nDetecting proxy settings for host " + this.testHost + " =>");
				boolean foundMatch = false;
				// Every rule is tried and each one that does not return NoMatch is printed, so one
				// URL can list several rules in file order.
				for (ConditionalChainedProxy conditionalChainedProxy: conditionalChainedProxyList.getConditionalChainedProxyList()) {
					// minimal request that only carries the test host as its URI
					HttpRequest request = new HttpRequest() {
						
						@Override
						public void setDecoderResult(DecoderResult result) {
						}
						
						@Override
						public DecoderResult getDecoderResult() {
							return null;
						}
						
						@Override
						public HttpHeaders headers() {
							return null;
						}
						
						@Override
						public HttpVersion getProtocolVersion() {
							return null;
						}
						
						@Override
						public HttpRequest setUri(String uri) {
							return null;
						}
						
						@Override
						public HttpRequest setProtocolVersion(HttpVersion version) {
							return null;
						}
						
						@Override
						public HttpRequest setMethod(HttpMethod method) {
							return null;
						}
						
						// Only this method returns real data; match logic that reads headers,
						// method or version gets null from the other methods.
						@Override
						public String getUri() {
							return ValidateProxyFileCommand.this.testHost;
						}
						
						@Override
						public HttpMethod getMethod() {
							return null;
						}
					};
					try {
						if (conditionalChainedProxy.match(request) != ConditionalChainedProxy.MatchType.NoMatch) {
							System.out.println("\t" + conditionalChainedProxy.toString());
						    foundMatch = true;
						}
				        } catch (MalformedURLException e) {
				        	System.out.println("Test host is invalid: " + this.testHost);
				        }
				}
				if (!foundMatch) {
					System.out.println("\t No match has been found");
				}
			}	
		}

		return CmdStateEnum.EXIT;
	}
}

package com.adobe.mac.core.impl;

import com.adobe.mac.core.CardContainer;
import com.adobe.mac.core.MacException;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoardRefreshServlet extends SlingAllMethodsServlet {

	private static final Logger log = LoggerFactory
			.getLogger(BoardRefreshServlet.class);

	@Override
	protected void doGet(SlingHttpServletRequest request,
			SlingHttpServletResponse response) throws ServletException,
			IOException {

		response.setContentType("application/json");
		response.setCharacterEncoding("utf-8");

		try {
			String tmp = request.getParameter("since");
			long since = tmp == null ? -1 : Long.parseLong(tmp);

			CardContainer cc = getCardContainer(request.getResource());
			if (cc == null) {
				throw new MacException(
						"can't access CardContainer associated with "
								+ request);
			}
			long ts = cc.getTimeOfLastContentsChange();

			JSONObject ret = new JSONObject();
			ret.put("count", ts > since ? 1 : 0);

			ret.write(response.getWriter());
		} catch (Exception e) {
			writeError(response, 500,
					e.getMessage());
		}
	}

	private CardContainer getCardContainer(Resource boardContent) {
		Resource boardParent = boardContent.getParent();
		return boardParent != null ? boardParent.adaptTo(CardContainer.class)
				: null;
	}

	private void writeError(SlingHttpServletResponse response, int status,
			String errMsg) {
		response.setStatus(status);
		try {
			JSONObject ret = new JSONObject();
			ret.put("error", errMsg);
			ret.write(response.getWriter());
		} catch (JSONException e) {
			log.error("building JSON response", e);
		} catch (IOException e) {
			log.error("writing error", e);
		}
	}
}

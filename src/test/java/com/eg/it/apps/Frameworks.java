package com.eg.it.apps;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts2.ServletActionContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Framework applications for the web IT (each answers a plain text naming itself): Struts 1
 * (ActionServlet, WEB-INF/struts-config.xml), Struts 2 (struts.xml), Spring MVC (DispatcherServlet
 * with this controller as its annotated context). JSF serves webapp/hello.xhtml.
 */
public final class Frameworks {

	private Frameworks() {
	}

	private static void answer(HttpServletResponse response, String text) throws IOException {
		response.setContentType("text/plain");
		response.getWriter().print(text);
	}

	public static class Struts1Action extends Action {
		@Override
		public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
				HttpServletResponse response) throws IOException {
			answer(response, "struts1");
			return null;
		}
	}

	public static class Struts2Action {
		public String execute() throws IOException {
			answer(ServletActionContext.getResponse(), "struts2");
			return "none";
		}
	}

	@Controller
	public static class SpringController {
		@RequestMapping("/hello")
		@ResponseBody
		public String hello() {
			return "spring";
		}
	}
}

/*
 * Prints a PDF file on the printer named in the stored settings. printFile loads the document with
 * PDFBox, finds the matching system print service and sends the document's pages through a
 * java.awt PrinterJob bound to that service.
 */
package com.norlalia.checkin.printclient.service;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PrintService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final PropertyService propertyService;

    public PrintService(PropertyService propertyService) {
        this.propertyService = propertyService;
    }

    /**
     * Compares names ignoring case, so 'Label Printer' matches 'label printer'; the first match
     * wins, no match throws PrinterException, and printerName must not be null.
     */
    private javax.print.PrintService findPrintService(String printerName) throws PrinterException {
        logger.info("Looking for printer {}", printerName);
        javax.print.PrintService[] services = PrinterJob.lookupPrintServices();
        for (javax.print.PrintService printService : services) {
            if (printService.getName().toLowerCase().equals(printerName.toLowerCase())) {
                return printService;
            }
        }

        throw new PrinterException("Printer not fount");
    }

    public void printFile (String fileName) throws PrinterException, IOException {

        // Loaded before the printer lookup; closed even when the lookup or printing fails.
        PDDocument document = PDDocument.load(new File(fileName));
        try {
            logger.info("Created PDDocument {}", document.getDocumentId());
            javax.print.PrintService printService = findPrintService(propertyService.getProperty("printer.name"));


            PrinterJob job = PrinterJob.getPrinterJob();
            logger.info("Created Printjob {}", job.toString());
            job.setPageable(new PDFPageable(document));
            // Without this the job would go to the system's default printer.
            job.setPrintService(printService);

            logger.info("Start printing");
            // Prints directly, with no print dialog shown.
            job.print();
            logger.info("Finished printing");
        } finally {
            document.close();
        }
    }
}

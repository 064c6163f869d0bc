-- Version 2 of the summit's android_data package, which the content server holds while the app
-- bundles version 1. The server stand-in appends these statements to the bundled
-- events/summit/android_data/database.sql before it builds the package, so the newer database is
-- the bundled one with these changes.

-- VERSION: version of the data package
UPDATE VERSION SET version = '2';

-- SESSION: the opening keynote got its final title
UPDATE SESSION SET title = 'Opening Keynote: Software that Lasts a Lifetime', row_top = 'Opening Keynote: Software that Lasts a Lifetime', sharing_content = 'Sample Summit 2027 - Opening Keynote: Software that Lasts a Lifetime, 2027-11-03 10:00-11:00, Ballroom' WHERE uuid = 'smt-ses-opening';

-- EVENT_NEWS: news of the update
-- 2027-10-27 general news
INSERT INTO EVENT_NEWS (uuid, title, pub_date, description, summary, link, read) VALUES ('smt-nws-plenary', 'Opening keynote: final title', '1824631200000', 'The opening keynote has its final title.', '<p>Linh Nguyen''s opening keynote is now called "Software that Lasts a Lifetime".</p>', 'https://summit.example.com/news/plenary', 0);

-- MORE_TAB: the news feed moved; the items of the old feed leave the device with the next news update
UPDATE MORE_TAB SET link = 'http://127.0.0.1:8085/assets/summit/feeds/news-2027.xml' WHERE uuid = 'smt-mt-news';
